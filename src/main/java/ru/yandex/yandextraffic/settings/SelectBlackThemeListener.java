/*
 * Stores theme value 1 for this widget, then checks the black button and unchecks the white one,
 * so only one shows as selected.
 */
package ru.yandex.yandextraffic.settings;

import android.view.View;

class SelectBlackThemeListener implements View.OnClickListener {
    final SettingsActivity activity;

    SelectBlackThemeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.prefs.setTheme(this.activity.appWidgetId, 1);
        this.activity.blackThemeButton.setChecked(true);
        this.activity.whiteThemeButton.setChecked(false);
    }
}
