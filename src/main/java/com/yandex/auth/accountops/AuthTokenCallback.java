/*
 * Wraps a caller's AccountManager callback so that a successful token fetch is first reported to
 * the manager's AccountCache, then handed on unchanged to the caller's callback, if any.
 */
package com.yandex.auth.accountops;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

final class AuthTokenCallback implements AccountManagerCallback<Bundle> {

    private AccountManagerBase owner;
    private AccountManagerCallback callback;

    AuthTokenCallback(AccountManagerBase owner, AccountManagerCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run(AccountManagerFuture<Bundle> future) {
        // handle AM callback here
        Bundle bundle = null;
        try {
            bundle = future.getResult();
        } catch (Exception ignored) {}
        if (bundle != null && bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            final String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
            // The account is resolved by the name the bundle reports, looked up without uid or
            // affinity limits.
            final AccountRecord account = owner.findAccount(accountName, null, false);
            owner.accountsStorage.onAuthTokenObtained(account);
        }
        if (callback != null) {
            callback.run(future);
        }
    }
}
