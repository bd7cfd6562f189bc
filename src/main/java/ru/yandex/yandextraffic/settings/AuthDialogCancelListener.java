/*
 * Handles the sign-in prompt's decline button by only dismissing the dialog, without notifying the
 * hosting activity.
 */
package ru.yandex.yandextraffic.settings;

import android.view.View;

class AuthDialogCancelListener implements View.OnClickListener {
    final SettingsAuthDialog fragment;
    final ConfirmDialog dialog;

    AuthDialogCancelListener(SettingsAuthDialog fragment, ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
