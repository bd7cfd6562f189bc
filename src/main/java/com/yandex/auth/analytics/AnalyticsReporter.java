/*
 * Static front for sending the library's events to the host app's Reporter set through
 * setReporter. Every method builds a string map and calls track, which drops the event when no
 * reporter is set. Event names carry an "am." prefix: reportEvent adds it to the name it is given,
 * and the other methods use fixed names.
 */
package com.yandex.auth.analytics;

import android.accounts.Account;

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
        // Reading the volatile field once means a concurrent setReporter(null) cannot strike
        // between the null check and the call.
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
        // String.valueOf gives the exception's toString (class and message), or "null" for a null
        // exception.
        params.put("error", String.valueOf(e));
        if (config != null) {
            // A config without a package name still yields the key, with the value "null".
            params.put("package", String.valueOf(config.getPackageName()));
        }
        track("am.error", params);
    }

    /*
     * The sign-in screens' events.
     */

    private static Map<String, String> params(String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        return params;
    }

    public static void reportRestore() {
        AnalyticsReporter.track("am.restore", new HashMap<String, String>());
    }

    public static void reportLoginSuccess(String accountType) {
        AnalyticsReporter.track("am.login_success", params("type", accountType));
    }

    public static void reportLaunch(AmConfig config) {
        // The theme is sent as "null" when either the config or its theme is null.
        AnalyticsReporter.track("am.registration_launch", params("theme", String.valueOf(config != null ? config.getTheme() : null)));
    }

    public static void reportAccountAdded(Account account, String source) {
        AnalyticsReporter.track("am.account_added", params("source", source));
    }

    public static void report(Object event) {
        AnalyticsReporter.track("am.report", params("event", String.valueOf(event)));
    }
}
