/*
 * Stand-in for the startup-identifier service client: the provider that the account library
 * is handed.
 */
package com.yandex.android.startup.identifier;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.Future;

public interface StartupClientIdentifierProvider {
    StartupClientIdentifierData requestBlocking(Context context);

    Future<StartupClientIdentifierData> requestFuture(Context context);

    void requestCallback(Context context, StartupClientIdentifierDataCallback callback);

    Future<Bundle> requestStartupClientIdentifier(Context context, StartupClientIdentifierCallback callback);
}
