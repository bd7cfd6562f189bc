/*
 * Stand-in for the startup-identifier service client (outside code no registry serves).
 * The identifiers of this install, or the error of the request.
 */
package com.yandex.android.startup.identifier;

public interface StartupClientIdentifierData {
    String getUuid();

    String getDeviceId();

    boolean hasError();

    boolean isNetworkError();

    int getErrorCode();

    String getErrorDescription();
}
