/*
 * Handles the sign-in prompt's login button. It tells the hosting activity that login was
 * requested and then dismisses the dialog; the cast requires the activity to implement
 * SettingsAuthDialog.AuthDialogListener.
 */
package ru.yandex.yandextraffic.settings;

import android.view.View;

class AuthDialogLoginListener implements View.OnClickListener {
    final SettingsAuthDialog fragment;
    final ConfirmDialog dialog;

    AuthDialogLoginListener(SettingsAuthDialog fragment, ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ((SettingsAuthDialog.AuthDialogListener)fragment.getActivity()).onLoginRequested();
        dialog.dismiss();
    }
}
