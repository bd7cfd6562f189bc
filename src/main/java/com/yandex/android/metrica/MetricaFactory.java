/*
 * Builds the default Reporter: a MetricaReporter that picks the release or debug key from the
 * app's debuggable flag, limited to one report, with debug mode on.
 */
package com.yandex.android.metrica;

import android.content.Context;

import com.yandex.android.analytics.Reporter;

public class MetricaFactory {

    public static final Reporter create(Context context) {
        MetricaReporter reporter = new MetricaReporter(context, API_KEY, DEBUG_API_KEY);
        reporter.setMaxReportsCount(1);
        reporter.setDebugMode(true);
        return reporter;
    }

    private static final String API_KEY = "<METRICA_API_KEY>";
    private static final String DEBUG_API_KEY = "<METRICA_DEBUG_API_KEY>";
}
