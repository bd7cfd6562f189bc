/*
 * Builds the logout confirmation dialog, whose message embeds the current account name. Its cancel
 * button is wired to LogoutCancelListener, and its confirm button to LogoutConfirmListener, which
 * calls back into the activity through LogoutDialogListener.
 */
package ru.yandex.yandextraffic.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.util.HtmlHighlighter;

public class LogoutDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ConfirmDialog dialogView = new ConfirmDialog(getActivity(), R.style.AlertDialogYandex);
        // The account name is read twice: once to fill the message format, once as the first
        // argument to the highlighter.
        dialogView.showMessage(HtmlHighlighter.highlight(ru.yandex.account.session.AccountSession.getCurrentAccountName(), getString(R.string.logout_alert_message, ru.yandex.account.session.AccountSession.getCurrentAccountName())));
        dialogView.setNoButton(getString(android.R.string.cancel), new LogoutCancelListener(this, dialogView));
        dialogView.setYesButton(getString(R.string.settings_logout), new LogoutConfirmListener(this, dialogView));
        return dialogView;
    }

    public interface LogoutDialogListener {
        void onLogoutConfirmed();
    }
}
