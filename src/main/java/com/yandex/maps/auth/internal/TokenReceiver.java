/*
 * Reads the result bundle of an account-manager token request and reports the outcome to the
 * TokenListener. An error message takes precedence over an intent, and an intent over a token. A
 * thrown exception is logged and turned into onTokenRefreshFailed with the exception message
 * appended.
 */
package com.yandex.maps.auth.internal;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.yandex.runtime.auth.TokenListener;

public class TokenReceiver implements AccountManagerCallback<Bundle> {
    private final TokenListener listener_;
    private static final String TAG = "TokenReceiver";

    public TokenReceiver(TokenListener listener) {
        listener_ = listener;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> amFuture) {
        try {
            Bundle result = amFuture.getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            // A bundle that holds both a token and an intent ends in onPasswordRequired, because
            // the intent is checked first.
            String errMsg = (String) result.get(AccountManager.KEY_ERROR_MESSAGE);
            if (errMsg != null) {
                Log.e(TAG, String.format("Token error: %s", errMsg));
                listener_.onTokenRefreshFailed(errMsg);
            } else {
                Intent i = (Intent) result.get(AccountManager.KEY_INTENT);
                if (i != null) {
                    listener_.onPasswordRequired(i);
                } else {
                    // getString returns null for a missing key, so a bundle with no error, no
                    // intent and no token passes null here.
                    listener_.onTokenReceived(token);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Token error. See stacktrace below.");
            e.printStackTrace();
            // Example: a message of "timeout" gives "Exception while token receiving (timeout)"; a
            // null message gives the text with no suffix.
            final String msgPrefix = e.getMessage() == null ? "" : " (" + e.getMessage() + ")";
            listener_.onTokenRefreshFailed("Exception while token receiving" + msgPrefix);
        }
    }
}
