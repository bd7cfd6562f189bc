package ru.yandex.yandextraffic.preferences;

import android.content.Context;

import ru.yandex.yandextraffic.widgets.WidgetSize;

/**
 * Per-widget settings of the plugin widgets. The keys are the ones WidgetPreferences declares for
 * this generation, and the shared ones (city, points, level, uuid) are the same entries, so both
 * read one store.
 */
public class WidgetStorage extends PreferenceStore {
    private final String uuidKey = "UUID";
    private final String initializedKey = "is-initialized";
    private final String routeEnabledKey = "is-route-enabled";
    private final String cityIdKey = "city-id";
    private final String pluginTypeKey = "plugin-type";
    private final String timeIdKey = "time-id";
    private final String updatePeriodKey = "update-period-new-widget";
    private final String homeLocationKey = "home-location";
    private final String workLocationKey = "work-location";

    public WidgetStorage(Context context) {
        super(context);
    }

    public String getUuid() {
        return getString(uuidKey);
    }

    public boolean isInitialized(int appWidgetId) {
        return getWidgetBoolean(initializedKey, appWidgetId, false);
    }

    public void setWidgetActive(int appWidgetId, boolean value) {
        putWidgetBoolean(initializedKey, appWidgetId, value);
    }

    /**
     * Null for a widget the preference steps never saved.
     */
    public WidgetSize getWidgetSize(int appWidgetId) {
        String size = getWidgetString(pluginTypeKey, appWidgetId);
        return size == null ? null : WidgetSize.valueOf(size);
    }

    public void setSize(int appWidgetId, WidgetSize size) {
        putWidgetString(pluginTypeKey, appWidgetId, size.toString());
    }

    public boolean matchesSize(int appWidgetId, WidgetSize size) {
        return size == getWidgetSize(appWidgetId);
    }

    public boolean hasWidget(int appWidgetId) {
        return getWidgetSize(appWidgetId) != null;
    }

    /**
     * Forgets everything the preference steps saved for the widget.
     */
    public void removeWidget(int appWidgetId) {
        setWidgetActive(appWidgetId, false);
        putWidgetString(pluginTypeKey, appWidgetId, null);
        putWidgetInteger(cityIdKey, appWidgetId, -999);
        setTimeId(appWidgetId, null);
        setRouteEnabled(appWidgetId, false);
        clearRoute(appWidgetId);
    }

    public Integer getCityId(int appWidgetId) {
        return getWidgetInteger(cityIdKey, appWidgetId);
    }

    /**
     * A new city makes the stored level stale, so the next pass fetches it.
     */
    public void setCityId(int appWidgetId, int cityId) {
        Integer oldCityId = getCityId(appWidgetId);
        if (oldCityId == null || oldCityId != cityId) {
            putWidgetLong("last-update-date", appWidgetId, 0L);
        }
        putWidgetInteger(cityIdKey, appWidgetId, cityId);
    }

    /**
     * The time slot id is its update period in milliseconds; null when no slot was chosen.
     */
    public Long getUpdatePeriod(int appWidgetId) {
        return getWidgetLong(timeIdKey, appWidgetId);
    }

    /**
     * Also stores the period in minutes under the key TrafficWidget judges a reading's age by.
     */
    public void setTimeId(int appWidgetId, Long timeId) {
        putWidgetLong(timeIdKey, appWidgetId, timeId);
        putWidgetInteger(updatePeriodKey, appWidgetId, timeId == null ? -999 : (int) (timeId / 60000));
    }

    public boolean isRouteEnabled(int appWidgetId) {
        return getWidgetBoolean(routeEnabledKey, appWidgetId, false);
    }

    public void setRouteEnabled(int appWidgetId, boolean value) {
        putWidgetBoolean(routeEnabledKey, appWidgetId, value);
    }

    public boolean isRouteWidget(int appWidgetId) {
        return isRouteEnabled(appWidgetId) && getHomeLocation(appWidgetId) != null && getWorkLocation(appWidgetId) != null;
    }

    /**
     * Drops both points and the travel time measured between them.
     */
    public void clearRoute(int appWidgetId) {
        setHomeLocation(appWidgetId, null);
        setWorkLocation(appWidgetId, null);
        setLastJamsWorkTime(appWidgetId, null);
    }

    public NamedLocation getHomeLocation(int appWidgetId) {
        return loadLocation(homeLocationKey, appWidgetId);
    }

    public void setHomeLocation(int appWidgetId, NamedLocation location) {
        putWidgetString(homeLocationKey, appWidgetId, location == null ? null : location.toString());
    }

    public NamedLocation getWorkLocation(int appWidgetId) {
        return loadLocation(workLocationKey, appWidgetId);
    }

    public void setWorkLocation(int appWidgetId, NamedLocation location) {
        putWidgetString(workLocationKey, appWidgetId, location == null ? null : location.toString());
    }

    public Long getLastUpdateDate(int appWidgetId) {
        return getWidgetLong("last-update-date", appWidgetId);
    }

    public void setLastUpdateDate(int appWidgetId, long time) {
        putWidgetLong("last-update-date", appWidgetId, time);
    }

    public void setLastPoints(int appWidgetId, int level) {
        putWidgetInteger("last-points", appWidgetId, level);
    }

    public void setLastJamsWorkTime(int appWidgetId, String time) {
        putWidgetString("last-jams-work-time", appWidgetId, time);
    }

    private NamedLocation loadLocation(String key, int appWidgetId) {
        String value = getWidgetString(key, appWidgetId);
        return value == null ? null : NamedLocation.parse(value);
    }
}
