/*
 * Saves the uuid from a completed startup identifier request into the widget preferences; the
 * device id is not used, and the application reference is kept but not read here.
 */
package ru.yandex.yandextraffic;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;

import ru.yandex.yandextraffic.preferences.WidgetPreferences;

class IdentifierSaveCallback implements StartupClientIdentifierDataCallback {
    final TrafficApplication application;
    final WidgetPreferences preferences;

    IdentifierSaveCallback(TrafficApplication application, WidgetPreferences widgetPreferences) {
        this.application = application;
        preferences = widgetPreferences;
    }

    @Override
    public void onRequestStartupClientIdentifierComplete(StartupClientIdentifierData data) {
        // A null uuid leaves any stored value unchanged.
        if (data.getUuid() != null) {
            preferences.setUuid(data.getUuid());
        }
    }
}
