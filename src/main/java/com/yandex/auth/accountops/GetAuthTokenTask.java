/*
 * Callable that asks Authenticator for a token of the given type and options for one account;
 * startAuthTokenRequest wraps it in a future, so its bundle becomes that future's result.
 */
package com.yandex.auth.accountops;

import android.accounts.Account;
import android.os.Bundle;

import com.yandex.auth.authenticator.Authenticator;

import java.util.concurrent.Callable;

final class GetAuthTokenTask implements Callable {

    private AccountManagerBase owner;
    private Account account;
    private String authTokenType;
    private Bundle options;

    GetAuthTokenTask(AccountManagerBase owner, Account account, String authTokenType, Bundle options) {
        this.owner = owner;
        this.account = account;
        this.authTokenType = authTokenType;
        this.options = options;
    }

    @Override
    public final Object call() {
        new Authenticator(owner.context);
        return Authenticator.getAuthToken(null, account, authTokenType, options, false);
    }
}
