/*
 * Account store backed by the Android AccountManager; AccountManagerFactory uses it when both
 * lookups report the same master package. Each record is kept as a system Account: the password is
 * the account password, and type, affinity and extra data are stored as user data under fixed
 * keys. Reads fetch accounts by system type and rebuild records from those fields, skipping
 * accounts whose password cannot be read. Writes merge into any stored record before adding and
 * updating. All calls go through AccountManagerWrapper.
 */
package com.yandex.auth.accountops;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Handler;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.sync.AuthenticatorProviderLookup;
import com.yandex.auth.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class SystemAccountManager extends AccountManagerBase
{
    private AccountManagerWrapper wrapper;

    static
    {
        AndroidUtils.registerClass(SystemAccountManager.class);
    }

    public SystemAccountManager(AmConfig config, AccountManagerWrapper wrapper)
    {
        super(config);
        this.wrapper = wrapper;
    }

    @Override
    public final boolean isSystemManaged()
    {
        return true;
    }

    @Override
    public final boolean addAccountRecord(AccountRecord newAccount)
    {
        new StringBuilder("Adding account to system:").append(newAccount);
        if (newAccount != null)
        {
            // Looked up by name and the new record's affinity. When found, the new data is merged
            // into the stored record and that one is written; otherwise the new record is written
            // as is.
            AccountRecord account = findAccount(newAccount.name, newAccount.getAffinity(), false);
            if (account != null)
            {
                account.merge(newAccount);
            }
            else
            {
                account = newAccount;
            }
            // addAccountExplicitly returns false and changes nothing when the account already
            // exists. The user data and password below are therefore set again, so an existing
            // account also receives the merged values.
            wrapper.accountManager.addAccountExplicitly(account, account.getPassword(), null);
            wrapper.setUserData(account, "account_type", account.getAccountType());
            // The affinity must be non-null here, since toString is called on it.
            wrapper.setUserData(account, "affinity", account.getAffinity().toString());
            // Stored in serialized string form; toEntry reads it back through
            // AuthHelper.createAccountData.
            wrapper.setUserData(account, "extra_data", account.extraData.serialize());
            wrapper.accountManager.setPassword(account, account.getPassword());
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected final String getAccountPackage()
    {
        // Unlike the cached manager, the owning package is the master package reported by the
        // system authenticator lookup, not this app.
        return new AuthenticatorProviderLookup(context).getMasterPackage();
    }

    @Override
    public final String getAccountType(Account account)
    {
        // Accounts of the old system type have no stored type and are reported as "managed_v1".
        // Others return their "account_type" user data, which is null if it was never set.
        return Authenticator.getOldAccountTypeInSystem().equals(account.type) ? "managed_v1" : wrapper.getUserData(account, "account_type");
    }

    @Override
    public final AmTypes.Affinity getAccountAffinity(Account account)
    {
        // Parsed from the "affinity" user data that addAccountRecord writes.
        return AmTypes.Affinity.getValue(wrapper.getUserData(account, "affinity"));
    }

    @Override
    public final List<AccountRecord> getCurrentTypeAccounts()
    {
        return toEntries(wrapper.getAccountsByType(Authenticator.getCurrentAccountTypeInSystem()));
    }

    @Override
    public final List<AccountRecord> getOldTypeAccounts()
    {
        return toEntries(wrapper.getAccountsByType(Authenticator.getOldAccountTypeInSystem()));
    }

    @Override
    public final Account[] getSystemAccounts()
    {
        return wrapper.accountManager.getAccounts();
    }

    /**
     * Accounts for which toEntry returns null are dropped, so the result may be shorter than the
     * input; an empty array gives an empty list.
     */
    private List<AccountRecord> toEntries(Account[] accounts)
    {
        List<AccountRecord> entries = new ArrayList<AccountRecord>();
        for (int i = 0; i < accounts.length; i++)
        {
            AccountRecord entry = toEntry(accounts[i]);
            if (entry != null)
            {
                entries.add(entry);
            }
        }
        return entries;
    }

    private AccountRecord toEntry(Account systemAccount)
    {
        AccountRecord entry = null;
        String password;
        try
        {
            // AccountManager.getPassword throws SecurityException for an account this app may not
            // read; such an account yields null and is skipped by toEntries.
            password = wrapper.getPassword(systemAccount);
        }
        catch (SecurityException e)
        {
            return entry;
        }
        String extraData = wrapper.getUserData(systemAccount, "extra_data");
        String affinity = wrapper.getUserData(systemAccount, "affinity");
        String type = getAccountType(systemAccount);
        AmTypes.Affinity affinityEnum = AmTypes.Affinity.getValue(affinity);
        entry = new AccountRecord(systemAccount.name, password, type, AuthHelper.createAccountData(extraData), affinityEnum);
        return entry;
    }

    @Override
    protected final void checkAccountAccess(Account account)
    {
        // Reading the password is the access check: it throws SecurityException for an account
        // this app may not read, and the value itself is discarded.
        wrapper.getPassword(account);
    }

    @Override
    public AccountManagerFuture<Boolean> removeAccount(Account systemAccount, AccountManagerCallback<Boolean> callback, Handler handler)
    {
        return wrapper.accountManager.removeAccount(systemAccount, callback, handler);
    }

    /**
     * Thin wrapper over AccountManager.get(context); the enclosing class uses the package-private
     * accountManager field directly for calls the wrapper does not expose.
     */
    public static final class AccountManagerWrapper
    {
        AccountManager accountManager;

        public final void setUserData(Account account, String key, String value)
        {
            accountManager.setUserData(account, key, value);
        }

        public final String getUserData(Account account, String key)
        {
            return accountManager.getUserData(account, key);
        }

        public final Account[] getAccountsByType(String type)
        {
            return accountManager.getAccountsByType(type);
        }

        public final String getPassword(Account account)
        {
            return accountManager.getPassword(account);
        }

        public AccountManagerWrapper(Context context)
        {
            accountManager = AccountManager.get(context);
        }
    }
}
