/*
 * Builds the analytics payloads from AnalyticsInfo and the device's Build fields: an account-count
 * event sent through AnalyticsReporter, and the parameter map attached to requests. A parameter
 * whose value is null is left out of the map, except app_platform, which is fixed.
 */
package com.yandex.auth.analytics;

import android.accounts.Account;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Account statistics.
 */
public final class Analytics {
    public void reportAccounts(Account[] accounts) {
        Map<String, String> params = new HashMap<String, String>();
        // A null array counts as zero accounts, so the event still goes out with "0".
        params.put("count", String.valueOf(accounts != null ? accounts.length : 0));
        AnalyticsReporter.track("am.accounts", params);
    }

    /**
     * The statistics parameters every request of the library carries.
     */
    public static Map<String, String> getQueryParams() {
        AnalyticsInfo info = AnalyticsInfo.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        putIfSet(params, "app_id", info.clientPackage);
        putIfSet(params, "app_version_name", info.clientVersion);
        putIfSet(params, "am_version_name", info.amVersion);
        // false means the provider is not asked, so building parameters never blocks; uuid and
        // deviceid appear only once they are already known.
        putIfSet(params, "uuid", info.getUuid(false));
        putIfSet(params, "deviceid", info.getDeviceId(false));
        params.put("app_platform", "android");
        putIfSet(params, "manufacturer", Build.MANUFACTURER);
        putIfSet(params, "model", Build.MODEL);
        return params;
    }

    /**
     * The same parameters in a map of the caller's own.
     */
    public static Map<String, String> commonParams() {
        // getQueryParams already builds a new map on each call; this hands back a further HashMap
        // copy.
        return new HashMap<String, String>(getQueryParams());
    }

    private static void putIfSet(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
