package com.yandex.auth;

import android.content.Context;

import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.async.AsyncDispatcher;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Starts the account library as a fresh process would (the library keeps its start-up in statics,
 * which outlive a Robolectric test), against the passport stand-in.
 */
public final class AuthCoreTestSupport {
    private AuthCoreTestSupport() {}

    public static AmConfig restart(PassportFixture passport, Context context) throws Exception {
        Field instance = AppStartup.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AccountManagerFactory.resetDecision();
        AmConfig config = passport.start(context);
        if (!AsyncDispatcher.getInstance().awaitCommands(20, TimeUnit.SECONDS)) {
            throw new AssertionError("start-up commands did not finish");
        }
        return config;
    }
}
