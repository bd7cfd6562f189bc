/*
 * Runs when the work place changes. It writes the new work location into the widget preferences,
 * then for each widget clears its last update to work and refreshes it with the DATASYNC source.
 */
package ru.yandex.yandextraffic;

import ru.yandex.places.api.ChangeListener;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;

class WorkSyncCallback implements ChangeListener.ChangeCallback {
    final TrafficService service;

    WorkSyncCallback(TrafficService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Applied before the loop, so each refresh below sees the new work location.
            WidgetPreferences.applyWorkLocation(this.service, this.service.widgetSettings, this.service.workPoint);
            for (TrafficWidget trafficWidget : WidgetHelper.getAll()) {
                this.service.widgetSettings.setLastUpdateToWork(trafficWidget.getAppWidgetId(), null);
                this.service.refreshWidget(trafficWidget, TrafficService.RefreshSource.DATASYNC);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
