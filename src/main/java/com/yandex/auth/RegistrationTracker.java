/*
 * Sends registration analytics; onRegistrationStarted reports the event registration_started.
 */
package com.yandex.auth;

import com.yandex.auth.analytics.AnalyticsReporter;

/**
 * Statistics of the registration screens.
 */
final class RegistrationTracker {
    private RegistrationTracker() {}

    static void onRegistrationStarted() {
        AnalyticsReporter.reportEvent("registration_started");
    }
}
