/*
 * Handles the logout dialog's confirm button. It notifies the hosting activity, which the cast
 * requires to implement LogoutDialog.LogoutDialogListener, and then dismisses the dialog.
 */
package ru.yandex.yandextraffic.settings;

import android.view.View;

class LogoutConfirmListener implements View.OnClickListener {
    final LogoutDialog fragment;
    final ConfirmDialog dialog;

    LogoutConfirmListener(LogoutDialog fragment, ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ((LogoutDialog.LogoutDialogListener)fragment.getActivity()).onLogoutConfirmed();
        dialog.dismiss();
    }
}
