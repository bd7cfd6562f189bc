/*
 * Runs the library's one-time process start-up in its constructor. It registers the host's
 * analytics Reporter, initializes ConfigHolder with the release and production flags, and hands
 * the startup identifier provider to AnalyticsInfo. It also records account-type tags keyed by bit
 * values. status goes from 1 to 2 only after every one of these calls has returned. The static
 * helpers reach the ConfigHolder singleton either as it is or for a given config.
 */
package com.yandex.auth.accountops;

import android.content.Context;
import android.util.SparseArray;

import com.yandex.android.analytics.Reporter;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;
import com.yandex.auth.AmConfig;
import com.yandex.auth.analytics.AnalyticsInfo;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.config.ConfigHolder;

/**
 * What the library's start-up sets up once per process: the library config (ConfigHolder), the
 * account-type tags accounts are matched against, the analytics inputs.
 */
final class StartupState {
    /** 2 = completed. */
    volatile int status;
    /**
     * Keys are single bits (2, 4, 8, 16, 32), each mapped to the tag string of one account type.
     */
    final SparseArray<String> startupData = new SparseArray<String>();

    StartupState(Context context, boolean forceRelease, boolean isProd, Reporter reporter,
            StartupClientIdentifierProvider identifierProvider, boolean uidRequired) {
        status = 1;
        startupData.put(2, "login");
        startupData.put(4, "pdd");
        startupData.put(8, "social");
        startupData.put(16, "phonish");
        startupData.put(32, "external_mail");
        AnalyticsReporter.setReporter(reporter);
        ConfigHolder.initialize(context, forceRelease, isProd, uidRequired);
        AnalyticsInfo.getInstance().setIdentifierProvider(context, identifierProvider);
        status = 2;
    }

    static ConfigHolder getConfigHolder() {
        return ConfigHolder.getInstance();
    }

    static ConfigHolder getConfigHolder(AmConfig config) {
        return ConfigHolder.getInstance(config);
    }
}
