/*
 * Finishes its web view activity as soon as a watched URL loads, with no result data, and offers a
 * builder for account token bundles.
 */
package com.yandex.auth;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.yandex.auth.util.PatternHandler;

public final class WebViewFinishListener implements PatternHandler.PatternCallback {
    private WebViewActivity activity;

    WebViewFinishListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUrlLoaded(final String pRetUrl) {
        activity.finish();
    }

    /**
     * Puts the token, account name and type under the standard AccountManager keys.
     */
    public static Bundle createAuthBundle(String name, String type, String authToken) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, type);
        return bundle;
    }
}
