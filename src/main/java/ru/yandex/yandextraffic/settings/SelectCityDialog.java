/*
 * Builds the prompt asking the user to pick a city. Through the listener classes in this package,
 * its cancel button leads to onCitySelectCancelled and its confirm button to onChooseCity on the
 * hosting activity.
 */
package ru.yandex.yandextraffic.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannedString;

import ru.yandex.yandextraffic.R;

public class SelectCityDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ConfirmDialog dialogView = new ConfirmDialog(getActivity(), R.style.AlertDialogYandex);
        dialogView.showMessage(new SpannedString(getString(R.string.select_city_alert_message)));

        dialogView.setNoButton(getString(android.R.string.cancel), new SelectCityCancelListener(this, dialogView));
        dialogView.setYesButton(getString(R.string.select_city_alert_message_button_ok), new SelectCityOkListener(this, dialogView));

        return dialogView;
    }

    /**
     * Both callbacks run before their listener dismisses the dialog.
     */
    public interface SelectCityDialogListener {
        void onChooseCity();
        void onCitySelectCancelled();
    }
}
