package com.yandex.auth.analytics;

import com.yandex.android.analytics.Reporter;
import com.yandex.auth.AmConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the library's events to the host app's Reporter (none: nothing is sent).
 */
public final class AnalyticsReporter {
    private static volatile Reporter reporter;

    private AnalyticsReporter() {}

    public static void setReporter(Reporter value) {
        reporter = value;
    }

    static void track(String event, Map<String, String> params) {
        Reporter current = reporter;
        if (current != null) {
            current.trackEvent(event, params);
        }
    }

    public static void reportEvent(String event) {
        track("am." + event, new HashMap<String, String>());
    }

    public static void reportEmptyUid(String where) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("where", where);
        track("am.empty_uid", params);
    }

    public static void reportError(AmConfig config, Exception e) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("error", String.valueOf(e));
        if (config != null) {
            params.put("package", String.valueOf(config.getPackageName()));
        }
        track("am.error", params);
    }
}
