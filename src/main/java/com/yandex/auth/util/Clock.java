package com.yandex.auth.util;

import android.os.SystemClock;

/**
 * Measures elapsed time from its creation.
 */
public final class Clock {
    private final long start = SystemClock.elapsedRealtime();

    public long elapsed() {
        return SystemClock.elapsedRealtime() - start;
    }
}
