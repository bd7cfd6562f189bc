/*
 * Stores theme value 0 for this widget, then checks the white button and unchecks the black one,
 * so only one shows as selected.
 */
package ru.yandex.yandextraffic.settings;

import android.view.View;

class SelectWhiteThemeListener implements View.OnClickListener {
    final SettingsActivity activity;

    SelectWhiteThemeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.prefs.setTheme(this.activity.appWidgetId, 0);
        this.activity.whiteThemeButton.setChecked(true);
        this.activity.blackThemeButton.setChecked(false);
    }
}
