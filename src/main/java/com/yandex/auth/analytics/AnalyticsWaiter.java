/*
 * One-shot wait for identifiers: onIdentifiers stores the data and releases a latch of count one,
 * and await returns that data or throws TimeoutException if the latch is not released in time. A
 * later onIdentifiers overwrites the stored data, but the latch opens only once.
 */
package com.yandex.auth.analytics;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for the identifiers the host app sends back to AnalyticsIdentifiers.
 */
public final class AnalyticsWaiter {
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile AnalyticsData data;

    void onIdentifiers(AnalyticsData data) {
        this.data = data;
        latch.countDown();
    }

    public AnalyticsData await(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException("no analytics identifiers in " + timeout + " " + unit);
        }
        return data;
    }
}
