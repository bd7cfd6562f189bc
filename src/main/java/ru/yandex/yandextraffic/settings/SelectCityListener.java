/*
 * Opens the city picker under request code 121 only when auto-location is off for this widget.
 * While autodetection is on, the click does nothing.
 */
package ru.yandex.yandextraffic.settings;

import android.content.Intent;
import android.view.View;

import ru.yandex.yandextraffic.SelectCityActivity;

class SelectCityListener implements View.OnClickListener {
    final SettingsActivity activity;

    SelectCityListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (!this.activity.prefs.isAutoLocation(this.activity.appWidgetId)) {
            Intent intent = new Intent(this.activity.context, SelectCityActivity.class);
            this.activity.startActivityForResult(intent, 121);
        }
    }
}
