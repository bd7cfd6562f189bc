package com.yandex.auth.accountops;

import android.content.Context;

import com.yandex.auth.YandexAccount;
import com.yandex.auth.preferences.AccountPreferences;
import com.yandex.auth.preferences.impl.AccountPreferencesImpl;
import com.yandex.auth.sync.database.AccountDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The current-account choice (preferences "yandex_am_storage") and the local account list used
 * when the account manager does not know the current account.
 */
public final class AccountCache {
    private final Context context;
    final AccountManagerBase accountManager;
    final AccountDatabase accountsProvider;
    private AccountPreferences preferences;

    AccountCache(Context context, AccountManagerBase accountManager) {
        this.context = context;
        this.accountManager = accountManager;
        this.accountsProvider = new AccountDatabase();
    }

    public AccountPreferences getPreferences() {
        synchronized (this) {
            if (preferences == null) {
                preferences = new AccountPreferencesImpl(context);
            }
            return preferences;
        }
    }

    /**
     * A null account clears the current account.
     */
    public boolean setCurrentAccount(YandexAccount account) {
        getPreferences().beginEdit(context)
                .setCurrentAccountName(account != null ? account.name : null)
                .commit();
        return true;
    }

    /**
     * An account a token was just obtained for is kept in the local list, so the current account
     * can be found there too.
     */
    public void onAuthTokenObtained(AccountRecord account) {
        if (account == null || accountManager.isSystemManaged()) {
            return;
        }
        List<AccountRecord> accounts = accountsProvider.getAccounts();
        for (AccountRecord known : accounts) {
            if (known.equals(account)) {
                return;
            }
        }
        List<AccountRecord> updated = new ArrayList<AccountRecord>(accounts);
        updated.add(account);
        accountsProvider.saveAccounts(updated);
    }
}
