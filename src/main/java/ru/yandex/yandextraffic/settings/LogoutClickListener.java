/*
 * Each click shows a new LogoutDialog fragment, tagged "logoutAlert", on the owning activity's
 * fragment manager.
 */
package ru.yandex.yandextraffic.settings;

import android.app.DialogFragment;
import android.view.View;

class LogoutClickListener implements View.OnClickListener {
    final SettingsActivity activity;

    LogoutClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DialogFragment newFragment = new LogoutDialog();
        newFragment.show(this.activity.getFragmentManager(), "logoutAlert");
    }
}
