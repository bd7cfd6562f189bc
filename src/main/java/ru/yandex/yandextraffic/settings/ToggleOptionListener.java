/*
 * Each click reads the forecast flag stored for this widget and writes back its negation. No view
 * is updated here.
 */
package ru.yandex.yandextraffic.settings;

import android.view.View;

class ToggleOptionListener implements View.OnClickListener {
    final SettingsActivity activity;

    ToggleOptionListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        boolean enabled = !this.activity.prefs.isForecastEnabled(this.activity.appWidgetId);
        this.activity.prefs.setForecastEnabled(this.activity.appWidgetId, enabled);
    }
}
