/*
 * Builds an explicit CACHE_FLUSH intent for BackupAccountsService that carries a retry count, and
 * posts the service start to the main thread's looper after the given delay. Both
 * requestCacheFlush and schedule make an immediate first attempt, with retry count 0 and delay 0.
 */
package com.yandex.auth.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks BackupAccountsService to apply the queued account changes (CACHE_FLUSH), now or after a
 * delay.
 */
public final class CacheFlushScheduler {
    public static final String ACTION_CACHE_FLUSH = "com.yandex.auth.BackupAccountsService.CACHE_FLUSH";

    private CacheFlushScheduler() {}

    public static void requestCacheFlush(Context context) {
        scheduleCacheFlush(context, 0, 0);
    }

    public static void schedule(Context context) {
        requestCacheFlush(context);
    }

    public static void scheduleCacheFlush(Context context, int retryCount, long delay) {
        // Keeps the application context when there is one, because the posted runnable holds this
        // context until the delay has passed.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final Intent intent = new Intent(ACTION_CACHE_FLUSH);
        intent.setClass(appContext, BackupAccountsService.class);
        intent.putExtra("retry_count", retryCount);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                appContext.startService(intent);
            }
        }, delay);
    }
}
