/*
 * Identifier provider for the account config. requestBlocking and requestCallback answer at once
 * with a new StartupClientIdentifierDataImpl. requestCallback calls the callback synchronously, on
 * the caller's thread, before it returns. The two Future-returning methods return null.
 */
package com.yandex.maps.auth.internal.tests;

import android.content.Context;
import android.os.Bundle;

import com.yandex.android.startup.identifier.StartupClientIdentifierCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;

import java.util.concurrent.Future;

class StartupClientIdentifierProviderImpl implements StartupClientIdentifierProvider {

    @Override
    public StartupClientIdentifierData requestBlocking(Context context) {
        return new StartupClientIdentifierDataImpl();
    }

    @Override
    public Future<StartupClientIdentifierData> requestFuture(Context context) {
        return null;
    }

    @Override
    public void requestCallback(Context context, StartupClientIdentifierDataCallback callback) {
        // Completes inside this call, so the caller's callback runs before requestCallback
        // returns.
        callback.onRequestStartupClientIdentifierComplete(new StartupClientIdentifierDataImpl());
    }

    @Override
    public Future<Bundle> requestStartupClientIdentifier(Context context,
            StartupClientIdentifierCallback callback) {
        return null;
    }

}
