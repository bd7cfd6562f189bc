package com.yandex.auth.analytics;

import android.accounts.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * Account statistics.
 */
public final class Analytics {
    public void reportAccounts(Account[] accounts) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("count", String.valueOf(accounts != null ? accounts.length : 0));
        AnalyticsReporter.track("am.accounts", params);
    }
}
