/*
 * Stand-in for the map runtime's logger (native engine, not served by a registry): writes to the
 * Android log.
 */
package com.yandex.runtime.logging;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void error(String message) {
        Log.e("Runtime", message);
    }
}
