/*
 * Builds the sign-in prompt from its own layout. Declining only dismisses it; the login button
 * reports onLoginRequested to the hosting activity through AuthDialogListener and then dismisses
 * it.
 */
package ru.yandex.yandextraffic.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannedString;

import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.customview.DialogImageView;

public class SettingsAuthDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ConfirmDialog dialogView = new ConfirmDialog(getActivity(), R.style.AlertDialogYandex, R.layout.ask_to_auth_dialog);
        dialogView.showMessage(new SpannedString(getString(R.string.authorization_alert_message)));

        dialogView.setNoButton(getString(R.string.authorization_alert_button_nothanks), new AuthDialogCancelListener(this, dialogView));
        dialogView.setYesButton(getString(R.string.authorization_alert_button_login), new AuthDialogLoginListener(this, dialogView));

        // auth_intro is looked up in the ask_to_auth_dialog layout passed above and must be a
        // DialogImageView. Otherwise the cast or the call below throws.
        DialogImageView authImage = (DialogImageView)dialogView.findViewById(R.id.auth_intro);
        authImage.setHiddenInLandscape(true);

        return dialogView;
    }

    public interface AuthDialogListener {
        void onLoginRequested();
    }
}
