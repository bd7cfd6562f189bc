/*
 * Stores per-widget settings and state for home-screen traffic widgets on top of PreferenceStore,
 * where most values are saved under a fixed key together with the widget id. Map bitmaps and point
 * maps are not saved there; they sit in static in-memory maps keyed by widget id, so every
 * instance in the process shares them. Changing a widget's city clears that widget's cached map
 * data, update times and zoom, then tells every registered CityChangeListener. The static
 * applyHomeLocation and applyWorkLocation copy one Place into the matching location of every
 * widget id that WidgetHelper returns.
 */
package ru.yandex.yandextraffic.preferences;

import android.content.Context;
import android.graphics.Bitmap;

import com.yandex.mapkit.geometry.Point;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import ru.yandex.places.api.Place;
import ru.yandex.yandextraffic.widget.WidgetHelper;

public class WidgetPreferences extends PreferenceStore {
    /**
     * In-memory map images per widget id, shared by every instance; a key mapped to null still
     * counts as present in getBitmap.
     */
    private static HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    /**
     * In-memory point maps per widget id, shared like bitmapCache; setCityId stores null here when
     * the city changes.
     */
    private static HashMap<Integer, TreeMap<Integer, Integer>> pointMapCache = new HashMap<Integer, TreeMap<Integer, Integer>>();

    public interface CityChangeListener {
        void onCityChanged();
    }

    /**
     * The set is backed by a WeakHashMap, so a listener stays registered only while something else
     * still holds a reference to it, and adding the same listener twice keeps one entry.
     */
    private static Set<CityChangeListener> listeners = Collections.newSetFromMap(new WeakHashMap<CityChangeListener, Boolean>());

    /**
     * Key names for the values kept in PreferenceStore; most are passed to the widget-scoped
     * accessors together with a widget id.
     */
    private final String uuidKey = "UUID";
    private final String updatingKey = "is-updating";
    private final String updatingSetDateKey = "is-updating-set-date";
    private final String initializedKey = "is-initialized";
    private final String routeEnabledKey = "is-route-enabled";

    private final String cityIdKey = "city-id";

    private final String pluginTypeKey = "plugin-type";

    private final String updatePeriodKey = "update-period-new-widget";
    private final String homeLocationKey = "home-location";
    private final String autoLocationKey = "widget-autolocation";
    private final String workLocationKey = "work-location";

    public WidgetPreferences(Context context) {
        super(context);
    }

    public String getUuid() {
        return getString(uuidKey);
    }

    /**
     * Write-once: the first stored value is kept and every later call is ignored while the key has
     * a value.
     */
    public void setUuid(String value_) {
        if (!hasValue(uuidKey)) {
            putString(uuidKey, value_);
        }
    }

    public Integer getCityId(int appWidgetId_) {
        return getWidgetInteger(cityIdKey, appWidgetId_);
    }

    /**
     * Listeners are notified on every call, even when the id is unchanged; only an actual change
     * clears cached data.
     */
    public void setCityId(int appWidgetId_, int value_) {
        Integer oldCityId = getCityId(appWidgetId_);
        // A missing old id counts as a change, so a widget's first city assignment also runs the
        // reset: point map and bitmap entries become null, last points becomes -1, update times
        // become 0 and zoom gets the -999 marker.
        if (oldCityId == null || value_ != oldCityId) {
            setPointMap(appWidgetId_, null);
            setLastPoints(appWidgetId_, -1);
            setBitmap(appWidgetId_, null);
            resetUpdateTimes(appWidgetId_);
            resetMapZoom(appWidgetId_);
        }

        // Written after the reset, so a listener reacting to onCityChanged reads the new id
        // together with cleared state.
        putWidgetInteger(cityIdKey, appWidgetId_, value_);
        for (CityChangeListener listener : listeners) {
            listener.onCityChanged();
        }
    }

    public void addListener(CityChangeListener listener) {
        listeners.add(listener);
    }

    public Integer getLastPoints(int appWidgetId_) {
        return getWidgetInteger("last-points", appWidgetId_);
    }

    public void setLastPoints(int appWidgetId_, int lastPoints) {
        putWidgetInteger("last-points", appWidgetId_, lastPoints);
    }

    /**
     * Returns null only if nothing was ever stored; after resetUpdateTimes it returns a Calendar
     * at epoch 0, not null.
     */
    public Calendar getLastUpdateDate(int appWidgetId_) {
        Long value = getWidgetLong("last-update-date", appWidgetId_);
        Calendar calendar = null;
        if (value != null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(value);
        }

        return calendar;
    }

    /**
     * Sets all five update timestamps to 0, so getters return the epoch rather than null.
     */
    public void resetUpdateTimes(int appWidgetId_) {
        putWidgetLong("last-update-date", appWidgetId_, 0L);
        putWidgetLong("last-update-map", appWidgetId_, 0L);
        putWidgetLong("last-update-forecast", appWidgetId_, 0L);
        putWidgetLong("last-update-to-home", appWidgetId_, 0L);
        putWidgetLong("last-update-to-work", appWidgetId_, 0L);
    }

    /**
     * date must be non-null; unlike setLastUpdateToHome there is no null fallback.
     */
    public void setLastUpdateDate(int appWidgetId_, Calendar date) {
        putWidgetLong("last-update-date", appWidgetId_, date.getTimeInMillis());
    }

    /**
     * Falls back to 10 when the widget has no stored period; the fallback is not written back.
     */
    public int getUpdatePeriod(int appWidgetId_) {
        Integer updatePeriod = getWidgetInteger(updatePeriodKey, appWidgetId_);
        if (updatePeriod == null) {
            updatePeriod = 10;
        }

        return updatePeriod;
    }

    public void setUpdatePeriod(int appWidgetId_, int updatePeriod) {
        putWidgetInteger(updatePeriodKey, appWidgetId_, updatePeriod);
    }

    public String getLastJamsHomeTime(int appWidgetId_) {
        return getWidgetString("last-jams-home-time", appWidgetId_);
    }

    public void setLastJamsHomeTime(int appWidgetId_, String value_) {
        putWidgetString("last-jams-home-time", appWidgetId_, value_);
    }

    public String getLastJamsWorkTime(int appWidgetId_) {
        return getWidgetString("last-jams-work-time", appWidgetId_);
    }

    public void setLastJamsWorkTime(int appWidgetId_, String value_) {
        putWidgetString("last-jams-work-time", appWidgetId_, value_);
    }

    public String getLastJamsHomeLevel(int appWidgetId_) {
        return getWidgetString("last-jams-home-level", appWidgetId_);
    }

    public void setLastJamsHomeLevel(int appWidgetId_, String value_) {
        putWidgetString("last-jams-home-level", appWidgetId_, value_);
    }

    public String getLastJamsWorkLevel(int appWidgetId_) {
        return getWidgetString("last-jams-work-level", appWidgetId_);
    }

    public void setLastJamsWorkLevel(int appWidgetId_, String value_) {
        putWidgetString("last-jams-work-level", appWidgetId_, value_);
    }

    public NamedLocation getHomeLocation(int appWidgetId_) {
        return loadLocation(homeLocationKey, appWidgetId_);
    }

    public void setHomeLocation(int appWidgetId_, NamedLocation location) {
        saveLocation(homeLocationKey, appWidgetId_, location);
    }

    public NamedLocation getWorkLocation(int appWidgetId_) {
        return loadLocation(workLocationKey, appWidgetId_);
    }

    public void setWorkLocation(int appWidgetId_, NamedLocation location) {
        saveLocation(workLocationKey, appWidgetId_, location);
    }

    /**
     * Defaults to true when the widget has no stored flag.
     */
    public boolean isAutoLocation(int appWidgetId_) {
        return getWidgetBoolean(autoLocationKey, appWidgetId_, true);
    }

    public void setAutoLocation(int appWidgetId_, boolean value) {
        putWidgetBoolean(autoLocationKey, appWidgetId_, value);
    }

    /**
     * Returns null when nothing is stored under the key. Otherwise the stored string is handed to
     * NamedLocation.parse.
     */
    protected NamedLocation loadLocation(String key, int appWidgetId_) {
        String value = getWidgetString(key, appWidgetId_);
        NamedLocation location = null;
        if (value != null)
            location = NamedLocation.parse(value);
        return location;
    }

    /**
     * A null location is written as a null string under the key; what the store does with that is
     * up to putWidgetString.
     */
    protected void saveLocation(String key, int appWidgetId_, NamedLocation location) {
        if (location != null) {
            putWidgetString(key, appWidgetId_, location.toString());
        } else {
            putWidgetString(key, appWidgetId_, null);
        }
    }

    /**
     * A null result has two causes: no cache entry, or an entry explicitly set to null, as
     * setCityId does.
     */
    public Bitmap getBitmap(int appWidgetId_) {
        Bitmap bitmap = null;
        if (bitmapCache.containsKey(appWidgetId_)) {
            bitmap = bitmapCache.get(appWidgetId_);
        } else {
            // Only when the widget has no cache entry at all is its last map update recorded as
            // epoch 0, the same value resetUpdateTimes writes.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(0);
            setLastUpdateMap(appWidgetId_, date);
        }

        return bitmap;
    }

    public void setBitmap(int appWidgetId_, Bitmap value) {
        bitmapCache.put(appWidgetId_, value);
    }

    public TreeMap<Integer, Integer> getPointMap(int appWidgetId_) {
        // Same result as a plain get, since a missing key also yields null.
        return pointMapCache.containsKey(appWidgetId_) ? pointMapCache.get(appWidgetId_) : null;
    }

    public void setPointMap(int appWidgetId_, TreeMap<Integer, Integer> value) {
        pointMapCache.put(appWidgetId_, value);
    }

    public static void applyHomeLocation(Context context, WidgetPreferences preferences, Place home) {
        applyLocation(context, preferences, home, true);
    }

    public static void applyWorkLocation(Context context, WidgetPreferences preferences, Place work) {
        applyLocation(context, preferences, work, false);
    }

    /**
     * isHome selects which pair of location and last jams time is read and written.
     */
    private static void applyLocation(Context context, WidgetPreferences preferences, Place loc, boolean isHome) {
        // A null place leaves every widget unchanged.
        if (loc == null)
            return;
        Point p = loc.getPoint();
        NamedLocation l = null;
        // If the place has no point, l stays null and every widget's location is overwritten with
        // null.
        if (p != null) {
            String lat = String.valueOf(p.getLatitude());
            String lng = String.valueOf(p.getLongitude());
            String address = loc.getShortAddress();
            l = new NamedLocation(lat, lng, address);
        }
        // Runs over every widget id, not one widget, so a single call updates all of them.
        int appWidgetIds[] = WidgetHelper.getWidgetIds(context);
        for (int id : appWidgetIds) {
            if (isHome) {
                NamedLocation oldLocation = preferences.getHomeLocation(id);
                // The stored jams time is cleared only when an old location existed and differs
                // from the new one by equals; a first-time assignment keeps it.
                if (oldLocation != null && !oldLocation.equals(l)) {
                    preferences.setLastJamsHomeTime(id, null);
                }
                preferences.setHomeLocation(id, l);
            } else {
                NamedLocation oldLocation = preferences.getWorkLocation(id);
                if (oldLocation != null && !oldLocation.equals(l)) {
                    preferences.setLastJamsWorkTime(id, null);
                }
                preferences.setWorkLocation(id, l);
            }
        }
    }

    /**
     * Returns 422 when nothing is stored; the default is not written back.
     */
    public int getLastDirection(int appWidgetId_) {
        Integer direction = getWidgetInteger("last-direction-new-widget", appWidgetId_);
        if (direction != null) {
            return direction;
        } else {
            return 422;
        }
    }

    public void setLastDirection(int appWidgetId_, int value_) {
        putWidgetInteger("last-direction-new-widget", appWidgetId_, value_);
    }

    public void setDirectionButtonStillHot(int appWidgetId_, long value_) {
        putWidgetLong("direction-button-still-hot", appWidgetId_, value_);
    }

    /**
     * Defaults to 0 when the widget has no stored value.
     */
    public long getDirectionButtonStillHot(int appWidgetId_) {
        Long value = getWidgetLong("direction-button-still-hot", appWidgetId_);
        return value != null ? value : 0;
    }

    /**
     * Like getLastUpdateDate, null means never stored; 0 after a reset.
     */
    public Calendar getLastUpdateToHome(int appWidgetId_) {
        Long value = getWidgetLong("last-update-to-home", appWidgetId_);
        Calendar calendar = null;
        if (value != null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(value);
        }

        return calendar;
    }

    public Calendar getLastUpdateToWork(int appWidgetId_) {
        Long value = getWidgetLong("last-update-to-work", appWidgetId_);
        Calendar calendar = null;
        if (value != null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(value);
        }

        return calendar;
    }

    public Calendar getLastUpdateMap(int appWidgetId_) {
        Long value = getWidgetLong("last-update-map", appWidgetId_);
        Calendar calendar = null;
        if (value != null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(value);
        }

        return calendar;
    }

    public Calendar getLastUpdateForecast(int appWidgetId_) {
        Long value = getWidgetLong("last-update-forecast", appWidgetId_);
        Calendar calendar = null;
        if (value != null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(value);
        }

        return calendar;
    }

    /**
     * For a non-null calendar, getTime().getTime() stores the same milliseconds as
     * getTimeInMillis.
     */
    public void setLastUpdateToHome(int appWidgetId_, Calendar calendar) {
        if (calendar != null) {
            putWidgetLong("last-update-to-home", appWidgetId_, calendar.getTime().getTime());
        } else {
            // A null calendar records a time 10,000,000 ms, about 2 h 47 min, before now; for
            // example, at now = 20,000,000 the stored value is 10,000,000.
            putWidgetLong("last-update-to-home", appWidgetId_, Calendar.getInstance().getTimeInMillis()-10000000L);
        }
    }

    public void setLastUpdateToWork(int appWidgetId_, Calendar calendar) {
        if (calendar != null) {
            putWidgetLong("last-update-to-work", appWidgetId_, calendar.getTime().getTime());
        } else {
            putWidgetLong("last-update-to-work", appWidgetId_, Calendar.getInstance().getTimeInMillis()-10000000L);
        }
    }

    /**
     * calendar must be non-null; getBitmap passes an epoch-0 Calendar here.
     */
    public void setLastUpdateMap(int appWidgetId_, Calendar calendar) {
        putWidgetLong("last-update-map", appWidgetId_, calendar.getTime().getTime());
    }

    public void setLastUpdateForecast(int appWidgetId_, Calendar calendar) {
        putWidgetLong("last-update-forecast", appWidgetId_, calendar.getTime().getTime());
    }

    public void setWidgetOnScreen(int appWidgetId_, boolean value_) {
        putWidgetBoolean("widget-on-screen", appWidgetId_, value_);
    }

    /**
     * Defaults to true when the widget has no stored flag.
     */
    public boolean isForecastEnabled(int appWidgetId_) {
        return getWidgetBoolean("widget-forecast-enabled", appWidgetId_, true);
    }

    public void setMapZoom(int appWidgetId_, int value_) {
        putWidgetInteger("widget-map-zoom", appWidgetId_, value_);
    }

    public Integer getMapZoom(Context context, int appWidgetId_) {
        Integer mapZoom = getWidgetInteger("widget-map-zoom", appWidgetId_);
        // -999 marks a zoom that was reset; fall back to the city's zoom
        if (mapZoom == null || mapZoom == -999) {
            City city = City.findById(context, getCityId(appWidgetId_));
            // If no city matches the id, the stored null or -999 is returned as is, so callers can
            // receive either.
            if (city != null)
                mapZoom = city.getZoom();
        }

        return mapZoom;
    }

    /**
     * Writes the -999 marker rather than removing the key, so getMapZoom falls back to the city
     * zoom.
     */
    public void resetMapZoom(int appWidgetId_) {
        putWidgetInteger("widget-map-zoom", appWidgetId_, -999);
    }

    public void setForecastEnabled(int appWidgetId_, boolean value_) {
        putWidgetBoolean("widget-forecast-enabled", appWidgetId_, value_);
    }

    /**
     * Returns 1 when no theme is stored for the widget.
     */
    public int getTheme(int appWidgetId_) {
        Integer theme = getWidgetInteger("widget-theme", appWidgetId_);
        if (theme != null) {
            return theme;
        } else {
            return 1;
        }
    }

    public void setTheme(int appWidgetId_, int value_) {
        putWidgetInteger("widget-theme", appWidgetId_, value_);
    }

    /**
     * Returns 15000 when the widget has no stored interval; the default is not written back.
     */
    public long getProblemsRequestInterval(int appWidgetId_) {
        Long value = getWidgetLong("problems-request-interval", appWidgetId_);
        if (value == null) {
            value = 15000L;
        }
        return value;
    }

    public void setProblemsRequestInterval(int appWidgetId_, long value) {
        putWidgetLong("problems-request-interval", appWidgetId_, value);
    }
}
