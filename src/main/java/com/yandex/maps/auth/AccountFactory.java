/*
 * Turns account-manager accounts into runtime Account objects after a one-time setup. initialize
 * must run first. On its first call it initializes the runtime, loads the native library and
 * stores the config. Later calls do nothing, even with a different config. createAccount checks,
 * in order, that setup ran, that the account is set and that its UID is non-null, then builds an
 * AccountImpl sharing the stored config.
 */
package com.yandex.maps.auth;

import android.content.Context;

import com.yandex.auth.AmConfig;
import com.yandex.auth.YandexAccount;
import com.yandex.maps.auth.internal.AccountImpl;
import com.yandex.runtime.auth.Account;

public final class AccountFactory {
    public static native String getVersion();

    /**
     * Null until the first initialize call; it also serves as the flag that setup has already run.
     */
    private static AmConfig config_;
    public static void initialize(Context context, AmConfig config) {
        if (config_ == null) {
            com.yandex.runtime.Runtime.init(context);
            com.yandex.runtime.Runtime.loadLibrary(context, "com.yandex.maps.auth");
            config_ = config;
        }
    }

    /**
     * Create account from YandexAccount
     *
     * @param account account from YandexAccount
     */
    public static Account createAccount(YandexAccount account)
    {
        if (config_ == null)
        {
            throw new RuntimeException("initialize has not been called");
        }
        if (account == null)
        {
            throw new RuntimeException("YandexAccount is not set");
        }
        if (account.getUid() == null)
        {
            throw new RuntimeException("Account's UID can not be null");
        }
        return new AccountImpl(config_, account);
    }
}
