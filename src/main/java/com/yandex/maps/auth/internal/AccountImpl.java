/*
 * Runtime Account backed by an account-manager account and its config. requestToken and
 * invalidateToken return at once: they post doRequestToken or doInvalidate to the main looper,
 * where the posted tasks run in posting order. doRequestToken first checks that the account still
 * exists. If it does, it asks for a token that reaches the listener through TokenReceiver. If not,
 * it logs an error and calls onPasswordRequired with a null intent.
 */
package com.yandex.maps.auth.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.auth.AmConfig;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.runtime.auth.Account;
import com.yandex.runtime.auth.TokenListener;
import com.yandex.runtime.logging.Logger;

public class AccountImpl implements Account {
    /**
     * Bound to the main looper when the object is created, so posted work always runs on the main
     * thread whichever thread calls the public methods.
     */
    private final Handler mainHandler_ = new Handler(Looper.getMainLooper());
    private AmConfig config_;
    private YandexAccount account_;

    public AccountImpl(AmConfig config, YandexAccount account) {
        // These asserts run only when JVM assertions are enabled; AccountFactory.createAccount
        // makes the same checks with exceptions.
        assert config != null;
        assert account != null;
        assert account.getUid() != null;
        config_ = config;
        account_ = account;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String uid() {
        return account_.getUid();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestToken(final TokenListener listener) {
        mainHandler_.post(new Runnable() {
            public void run() {
                doRequestToken(listener);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidateToken(final String token) {
        mainHandler_.post(new Runnable() {
            public void run() {
                doInvalidate(token);
            }
        });
    }

    final void doRequestToken(final TokenListener listener) {
        Context context = com.yandex.runtime.Runtime.getApplicationContext();
        YandexAccountManagerContract amContract = YandexAccountManager.from(context);
        // Looks the account up by name in the manager on each request, so an account removed after
        // this object was built is detected here.
        if (amContract.hasAccount(account_.name)) {
            amContract.getAuthToken(
                account_, new TokenReceiver(listener), config_);
        }
        else
        {
            Logger.error("Cannot request token for account since it was removed. Logout.");
            listener.onPasswordRequired(null);
            // The account is gone, so there is no Intent to ask for a password.
        }
    }

    final void doInvalidate(String token) {
        Context context = com.yandex.runtime.Runtime.getApplicationContext();
        YandexAccountManagerContract amContract = YandexAccountManager.from(context);
        // Runs on the main thread like doRequestToken, so an invalidate posted before a request is
        // applied first.
        amContract.invalidateAuthToken(token);
    }
}
