/*
 * Stand-in for the map runtime's token listener (native engine, not served by a registry).
 */
package com.yandex.runtime.auth;

import android.content.Intent;

public interface TokenListener {
    void onTokenReceived(String token);

    void onTokenRefreshFailed(String message);

    void onPasswordRequired(Intent intent);
}
