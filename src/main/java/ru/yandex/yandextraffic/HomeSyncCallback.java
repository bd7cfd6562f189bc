/*
 * Runs when the home place changes. It writes the new home location into the widget preferences,
 * then for each widget clears its last update to home and refreshes it with the DATASYNC source.
 */
package ru.yandex.yandextraffic;

import ru.yandex.places.api.ChangeListener;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;

class HomeSyncCallback implements ChangeListener.ChangeCallback {
    final TrafficService service;

    HomeSyncCallback(TrafficService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Applied before the loop, so each refresh below sees the new home location.
            WidgetPreferences.applyHomeLocation(this.service, this.service.widgetSettings, this.service.homePoint);
            for (TrafficWidget trafficWidget : WidgetHelper.getAll()) {
                this.service.widgetSettings.setLastUpdateToHome(trafficWidget.getAppWidgetId(), null);
                this.service.refreshWidget(trafficWidget, TrafficService.RefreshSource.DATASYNC);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
