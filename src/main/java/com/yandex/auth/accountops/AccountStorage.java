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
    public Account[] getSystemAccounts();

    public List<AccountRecord> getCurrentTypeAccounts();

    public List<AccountRecord> getOldTypeAccounts();

    public AccountCache getAccountCache();

    public String getAccountType(Account account);

    public void clearCache();

    public List<AccountRecord> getAccounts2(int clientId, boolean refreshOnFail, AmTypes.Affinity affinity, boolean includeMock);

    public AuthToken getSession(String cookies, String dev_fp);

    public boolean isSystemManaged();

    public Intent getAccountIntent(AmConfig config, int flags);

    public void setSession(String account, AuthToken authToken);

    public boolean addAccount2(AccountRecord account);

    public AccountRecord getAccount2(String cookies);
}
