/*
 * Stand-in for the Metrica analytics library's global API. Analytics is an outside service: the
 * stand-in keeps each reported event in memory and logs it, and sends nothing anywhere.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class YandexMetrica {
    static final String TAG = "Metrica";
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
    private static String activeKey;
    private static int resumedActivities;

    private YandexMetrica() {}

    public static synchronized void activate(Context context, String apiKey) {
        activeKey = apiKey;
        Log.i(TAG, "activated for " + context.getPackageName());
    }

    public static synchronized void onResumeActivity(Activity activity) {
        resumedActivities++;
        record(activeKey, "session.resume", activity.getClass().getName());
    }

    public static synchronized void onPauseActivity(Activity activity) {
        resumedActivities = Math.max(0, resumedActivities - 1);
        record(activeKey, "session.pause", activity.getClass().getName());
    }

    public static void reportEvent(String event) {
        record(activeKey, event, null);
    }

    public static void reportEvent(String event, Map<String, Object> attributes) {
        record(activeKey, event, attributes);
    }

    /** Every event reported so far in this process, as "key: name attributes". */
    public static List<String> getReportedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<String>(EVENTS);
        }
    }

    static void record(String key, String event, Object attributes) {
        String line = key + ": " + event + (attributes == null ? "" : " " + attributes);
        EVENTS.add(line);
        Log.i(TAG, line);
    }
}
