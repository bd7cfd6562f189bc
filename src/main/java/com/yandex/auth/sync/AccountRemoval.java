/*
 * Holds one queued account removal: the account, the callback and handler that receive the
 * outcome, and the future that carries its boolean result.
 */
package com.yandex.auth.sync;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.os.Handler;

import com.yandex.auth.async.ResultFuture;

/**
 * A queued account removal and where its result goes.
 */
final class AccountRemoval {
    final Account account;
    final AccountManagerCallback<Boolean> callback;
    final Handler handler;
    final ResultFuture<Boolean> result;

    AccountRemoval(Account account, AccountManagerCallback<Boolean> callback, Handler handler,
            ResultFuture<Boolean> result) {
        this.account = account;
        this.callback = callback;
        this.handler = handler;
        this.result = result;
    }
}
