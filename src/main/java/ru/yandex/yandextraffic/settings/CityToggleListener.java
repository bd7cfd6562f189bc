package ru.yandex.yandextraffic.settings;

import android.content.Intent;
import android.view.View;

import ru.yandex.yandextraffic.SelectCityActivity;

class CityToggleListener implements View.OnClickListener {
    final SettingsActivity activity;

    CityToggleListener(SettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Flips city autodetection for this widget and updates forecast visibility to match.
     */
    @Override
    public void onClick(View view) {
        boolean autoLocation = true;
        if (this.activity.prefs.isAutoLocation(this.activity.appWidgetId)) {
            autoLocation = false;
        }
        this.activity.prefs.setAutoLocation(this.activity.appWidgetId, autoLocation);
        this.activity.updateForecastVisibility(autoLocation);
        // When autodetection is turned off and no city is stored, the user is sent to pick one
        // (request code 121). Turned on, the city is detected again.
        if (!autoLocation) {
            this.activity.setAutodetectCity(false);
            if (this.activity.prefs.getCityId(this.activity.appWidgetId) == null) {
                Intent intent = new Intent(this.activity.context, SelectCityActivity.class);
                this.activity.startActivityForResult(intent, 121);
            }
        } else {
            this.activity.cityLabel.setText("...");
            this.activity.setAutodetectCity(true);
        }
    }
}
