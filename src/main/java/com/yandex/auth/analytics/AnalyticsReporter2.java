package com.yandex.auth.analytics;

import android.accounts.Account;

import com.yandex.auth.AmConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in screens' events.
 */
public final class AnalyticsReporter2 {
    private AnalyticsReporter2() {}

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
        AnalyticsReporter.track("am.registration_launch", params("theme", String.valueOf(config != null ? config.getTheme() : null)));
    }

    public static void reportAccountAdded(Account account, String source) {
        AnalyticsReporter.track("am.account_added", params("source", source));
    }

    public static void report(Object event) {
        AnalyticsReporter.track("am.report", params("event", String.valueOf(event)));
    }
}
