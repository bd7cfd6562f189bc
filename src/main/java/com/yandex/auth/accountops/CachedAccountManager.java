/*
 * Account store that keeps records in a local AccountDatabase instead of the Android
 * AccountManager; AccountManagerFactory uses it when the two master packages do not match. Reads
 * load the whole list from the database and filter it in memory. Writes rebuild the list and save
 * it back. Added accounts, removals and token invalidations are handed to the AccountSyncManager
 * singleton. It reports no system accounts and performs no access check.
 */
package com.yandex.auth.accountops;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Handler;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.sync.AccountSyncManager;
import com.yandex.auth.sync.database.AccountDatabase;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class CachedAccountManager extends AccountManagerBase
{
    /**
     * Holds records of every type and affinity; each query below rereads the full list through
     * getAccounts.
     */
    private AccountDatabase cache = new AccountDatabase();

    static
    {
        AndroidUtils.registerClass(CachedAccountManager.class);
    }

    public CachedAccountManager(AmConfig config)
    {
        super(config);
    }

    @Override
    public final boolean isSystemManaged()
    {
        return false;
    }

    /**
     * Keeps, in list order, the records whose type equals accountType; an empty input gives an
     * empty list.
     */
    private static List<AccountRecord> filterByType(List<AccountRecord> accounts, String accountType)
    {
        List<AccountRecord> filteredAccounts = new ArrayList<AccountRecord>();
        for (AccountRecord accountRecord : accounts)
        {
            if (accountRecord.type.equals(accountType))
            {
                filteredAccounts.add(accountRecord);
            }
        }
        return filteredAccounts;
    }

    private YandexAccount findCachedAccount(Account systemAccount)
    {
        return AccountUtils.findByName(cache.getAccounts(), systemAccount.name);
    }

    @Override
    public final boolean addAccountRecord(AccountRecord newAccount)
    {
        new StringBuilder("Adding account to cache:").append(newAccount);
        if (newAccount != null)
        {
            List<AccountRecord> accounts = cache.getAccounts();
            List<AccountRecord> newAccounts = new ArrayList<AccountRecord>();
            boolean replaced = false;
            for (AccountRecord account : accounts)
            {
                // Identity is decided by AccountRecord.equals. Each stored record equal to
                // newAccount is replaced by newAccount after the stored data is merged into it, so
                // the list keeps its order and length.
                if (account.equals(newAccount))
                {
                    newAccount.merge(account);
                    newAccounts.add(newAccount);
                    replaced = true;
                }
                else
                {
                    newAccounts.add(account);
                }
            }
            // Queued for sync both when it replaced an entry and when it is new, and before the
            // list is saved.
            AccountSyncManager.getInstance().queueAccount(newAccount);
            // Appended at the end only when no stored record matched, so an existing account is
            // not stored twice.
            if (!replaced)
            {
                newAccounts.add(newAccount);
            }
            cache.saveAccounts(newAccounts);
            // A non-null record always returns true; a null record changes nothing and returns
            // false.
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public AccountManagerFuture<Boolean> removeAccount(Account systemAccount, AccountManagerCallback<Boolean> callback, Handler handler)
    {
        // Removal is handed to AccountSyncManager rather than edited in the database here; the
        // returned future reports the outcome to callback on handler.
        return AccountSyncManager.getInstance().removeAccountAsync(systemAccount, callback, handler);
    }

    @Override
    protected final String getAccountPackage()
    {
        // In cache mode the accounts belong to this app's own package.
        return context.getPackageName();
    }

    @Override
    public final List<AccountRecord> getCurrentTypeAccounts()
    {
        return filterByType(cache.getAccounts(), Authenticator.getCurrentAccountTypeInSystem());
    }

    @Override
    public final List<AccountRecord> getOldTypeAccounts()
    {
        return filterByType(cache.getAccounts(), Authenticator.getOldAccountTypeInSystem());
    }

    @Override
    public final Account[] getSystemAccounts()
    {
        return new Account[0];
    }

    /**
     * SystemAccountManager does its check by reading the password; cached records have nothing
     * equivalent to read.
     */
    @Override
    protected final void checkAccountAccess(Account account)
    {
        // do nothing
    }

    @Override
    public void invalidateAuthToken(String tokenString)
    {
        // Queued for sync before the base class handles the invalidation.
        AccountSyncManager.getInstance().queueTokenInvalidation(tokenString);
        super.invalidateAuthToken(tokenString);
    }

    @Override
    public final String getAccountType(Account account)
    {
        // Matched by account name only through AccountUtils.findByName; both this and
        // getAccountAffinity return null when no cached record has that name.
        YandexAccount yandexAccount = findCachedAccount(account);
        return yandexAccount != null ? yandexAccount.getAccountType() : null;
    }

    @Override
    public final AmTypes.Affinity getAccountAffinity(Account account)
    {
        YandexAccount yandexAccount = findCachedAccount(account);
        return yandexAccount != null ? yandexAccount.getAffinity() : null;
    }
}
