/*
 * Declares the account store contract shared by the system-backed and cache-backed managers. It
 * extends the public contract with record-level queries, session token storage and access to the
 * raw system account list. AccountManagerFactory returns one of these, so callers do not depend on
 * where the accounts are kept.
 */
package com.yandex.auth.accountops;

import android.accounts.Account;
import android.content.Intent;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.auth.login.AuthToken;

import java.util.List;

public interface AccountStorage extends YandexAccountManagerContract
{
    /**
     * The cache-backed implementation always returns an empty array; only the system-backed one
     * reads accounts from the Android AccountManager.
     */
    public Account[] getSystemAccounts();

    public List<AccountRecord> getCurrentTypeAccounts();

    public List<AccountRecord> getOldTypeAccounts();

    public AccountCache getAccountCache();

    public String getAccountType(Account account);

    public void clearCache();

    public List<AccountRecord> getAccountRecords(int accountType, boolean includeOldAccounts, AmTypes.Affinity affinity, boolean uidRequired);

    public AuthToken getSession(String userLogin, String clientId);

    /**
     * True for SystemAccountManager and false for CachedAccountManager.
     */
    public boolean isSystemManaged();

    public Intent getAccountIntent(AmConfig config, int externalServiceId);

    public void setSession(String userLogin, AuthToken token);

    public boolean addAccountRecord(AccountRecord account);

    public AccountRecord getAccountRecord(String uid);
}
