package com.yandex.auth.util;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The application context the library was started with (YandexAccountManager start-up), for code
 * that has none of its own.
 */
public final class ContextHolder extends ContextWrapper {
    private static volatile ContextHolder instance;

    private ContextHolder(Context base) {
        super(base);
    }

    public static void setContext(Context context) {
        Context application = context.getApplicationContext();
        instance = new ContextHolder(application != null ? application : context);
    }

    /**
     * Null until the library is started.
     */
    public static Context getContext() {
        ContextHolder holder = instance;
        return holder != null ? holder.getBaseContext() : null;
    }

    public static ContextHolder getInstance() {
        return instance;
    }

    /**
     * The holder, which must have been set by the library start-up.
     */
    public static ContextHolder init() {
        if (instance == null) {
            throw new IllegalStateException("The account library is not started");
        }
        return instance;
    }
}
