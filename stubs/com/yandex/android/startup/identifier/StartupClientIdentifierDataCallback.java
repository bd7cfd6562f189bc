/*
 * Stand-in for the startup-identifier service client: the answer to a callback request.
 */
package com.yandex.android.startup.identifier;

public interface StartupClientIdentifierDataCallback {
    void onRequestStartupClientIdentifierComplete(StartupClientIdentifierData data);
}
