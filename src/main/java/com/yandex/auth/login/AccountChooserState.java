/*
 * loadAccounts fills the list through the config's predicate, resetState drops the selection and
 * pending request, and run, the AccountManager callback, stores the finished future. Each change
 * calls notifyTargetRefresh so the chooser fragment redraws from these fields.
 */
package com.yandex.auth.login;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.yandex.auth.YandexAccount;
import com.yandex.auth.accountops.AccountStorage;
import com.yandex.auth.base.BaseTargetFragment;

import java.util.Collections;
import java.util.List;

/**
 * Retained presenter of AccountChooserFragment: the accounts offered, the account whose token is
 * being requested and the pending token request.
 */
public final class AccountChooserState extends BaseTargetFragment implements AccountManagerCallback<Bundle> {

    public enum Step {
        LOADED, REQUESTING, RESULT
    }

    /**
     * Null until the first loadAccounts; later reloads keep whatever step is current, so reloading
     * during a request or after a result does not reset it.
     */
    Step state;
    List<YandexAccount> accounts = Collections.emptyList();
    Account selectedAccount;
    AccountManagerFuture<Bundle> accountFuture;

    public AccountStorage getAccountManager() {
        return getAccountStorage();
    }

    /**
     * Reads the accounts the config admits and tells the chooser.
     */
    public void loadAccounts() {
        accounts = getAccountManager().getAccounts(getConfig().createAccountsPredicate());
        if (state == null) {
            state = Step.LOADED;
        }
        notifyChanged();
    }

    public void resetState() {
        state = Step.LOADED;
        selectedAccount = null;
        accountFuture = null;
    }

    public void notifyChanged() {
        notifyTargetRefresh();
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        // Keeping the finished future lets the fragment read its bundle later without blocking,
        // even after being recreated.
        accountFuture = future;
        state = Step.RESULT;
        notifyChanged();
    }

    @Override
    public void cleanup() {
        // Only an unfinished request is cancelled; a done future keeps its result for reading.
        if (accountFuture != null && !accountFuture.isDone()) {
            accountFuture.cancel(true);
        }
    }
}
