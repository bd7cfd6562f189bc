/*
 * Wraps the default SharedPreferences with typed reads and writes in two key spaces: global keys
 * prefixed with __ and per-widget keys prefixed with widget-<id>-. A static map shared by all
 * instances caches each value written through this class, and every getter checks it before the
 * stored preferences. Writers commit at once unless the editor field holds an editor, in which
 * case the change stays on that editor uncommitted. The Integer and Long getters treat -999 as
 * absent and return null for it.
 */
package ru.yandex.yandextraffic.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PreferenceStore {
    /**
     * Static and synchronized, so all instances in the process see the same cached values; entries
     * are keyed by the full prefixed key.
     */
    private static Map<String, Object> cache = Collections.synchronizedMap(new HashMap<String, Object>());
    private final String globalKeyPrefix   = "__";
    protected final String widgetKeyFormat = "widget-%s-";
    protected SharedPreferences preferences;
    protected Context context;
    private SharedPreferences.Editor editor = null;

    private String globalKey(String key) {
        return globalKeyPrefix + key;
    }

    private String widgetKey(int appWidgetId, String key) {
        // e.g. appWidgetId 7 and key theme give widget-7-theme.
        return String.format(widgetKeyFormat, appWidgetId) + key;
    }

    public PreferenceStore(Context context) {
        this.context     = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Checks only the stored preferences, not the cache.
     */
    protected boolean hasValue(String key) {
        key = globalKey(key);
        return preferences.contains(key);
    }

    protected synchronized String getString(String key) {
        key = globalKey(key);
        String value;

        // A cached entry wins even when it holds null, since putString caches whatever value it is
        // given.
        if (cache.containsKey(key)) {
            value = (String) cache.get(key);
        } else {
            value = preferences.getString(key, null);
        }

        return value;
    }

    protected synchronized void putString(String key, String value) {
        key = globalKey(key);
        SharedPreferences.Editor editor = this.editor == null ? preferences.edit() : this.editor;
        editor.putString(key, value);

        if (this.editor == null) {
            editor.commit();
        }

        cache.put(key, value);
    }

    protected synchronized String getWidgetString(String key, int appWidgetId) {
        key = widgetKey(appWidgetId, key);
        String value;

        if (cache.containsKey(key)) {
            value = (String) cache.get(key);
        } else {
            value = preferences.getString(key, null);
        }

        return value;
    }

    protected synchronized void putWidgetString(String key, int appWidgetId, String value) {
        key = widgetKey(appWidgetId, key);
        SharedPreferences.Editor editor = this.editor == null ? preferences.edit() : this.editor;

        if (value != null) {
            editor.putString(key, value);
            cache.put(key, value);
        } else {
            // A null value removes the key from both the preferences and the cache instead of
            // storing null.
            editor.remove(key);

            if (cache.containsKey(key)) {
                cache.remove(key);
            }
        }

        if (this.editor == null) {
            editor.commit();
        }
    }

    protected synchronized boolean getWidgetBoolean(String key, int appWidgetId, boolean defValue) {
        key = widgetKey(appWidgetId, key);
        boolean value;

        if (cache.containsKey(key)) {
            // The cached value must have the type this getter casts to, so each widget key should
            // be written by only one typed putter.
            value = (Boolean) cache.get(key);
        } else {
            value = preferences.getBoolean(key, defValue);
        }

        return value;
    }

    protected synchronized void putWidgetBoolean(String key, int appWidgetId, boolean value) {
        String widgetKey = widgetKey(appWidgetId, key);
        SharedPreferences.Editor editor = this.editor == null ? preferences.edit() : this.editor;
        editor.putBoolean(widgetKey, value);

        if (this.editor == null) {
            editor.commit();
        }

        cache.put(widgetKey, value);
    }

    protected synchronized Integer getWidgetInteger(String key, int appWidgetId) {
        String widgetKey = widgetKey(appWidgetId, key);

        int result;
        if (cache.containsKey(widgetKey)) {
            result = (Integer) cache.get(widgetKey);

        } else {
            result = preferences.getInt(widgetKey, -999);
        }

        // -999 is the not-set default, so a stored -999 also reads back as null.
        return result == -999 ? null : (Integer) result;
    }

    protected synchronized void putWidgetInteger(String key, int appWidgetId, Integer value) {
        String widgetKey = widgetKey(appWidgetId, key);
        SharedPreferences.Editor editor = this.editor == null ? preferences.edit() : this.editor;
        editor.putInt(widgetKey, value);

        if (this.editor == null) {
            editor.commit();
        }

        cache.put(widgetKey, value);
    }

    protected synchronized Long getWidgetLong(String key, int appWidgetId) {
        String widgetKey = widgetKey(appWidgetId, key);

        long result;
        if (cache.containsKey(widgetKey)) {
            result = (Long) cache.get(widgetKey);

        } else {
            result = preferences.getLong(widgetKey, -999L);
        }

        return result == -999L ? null : (Long) result;
    }

    protected synchronized void putWidgetLong(String key, int appWidgetId, Long value) {
        String widgetKey = widgetKey(appWidgetId, key);
        SharedPreferences.Editor editor = this.editor == null ? preferences.edit() : this.editor;
        // Null is stored as -999, which getWidgetLong turns back into null.
        if (value == null) value = -999L;
        editor.putLong(widgetKey, value);

        if (this.editor == null) {
            editor.commit();
        }

        cache.put(widgetKey, value);
    }
}
