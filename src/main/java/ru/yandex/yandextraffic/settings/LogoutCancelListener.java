/*
 * Handles the logout dialog's cancel button by dismissing the dialog; the activity is not notified
 * and the session is left as is.
 */
package ru.yandex.yandextraffic.settings;

import android.view.View;

class LogoutCancelListener implements View.OnClickListener {
    final LogoutDialog fragment;
    final ConfirmDialog dialog;

    LogoutCancelListener(LogoutDialog fragment, ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
