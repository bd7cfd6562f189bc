/*
 * Callable behind authorizeByCookie: it logs in with a host and cookie through
 * CookieAuthenticator. On success it stores a new account record through YandexAccountManager and
 * returns a bundle naming the account and the system account type. On failure it returns the
 * bundle AuthHelper builds from the result.
 */
package com.yandex.auth.accountops;

import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.authenticator.LoginAuthResult;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.authenticator.cookie.CookieAuthenticator;
import com.yandex.auth.authenticator.cookie.CookieConfig;
import com.yandex.auth.util.ContextHolder;

import java.util.concurrent.Callable;

final class CookieAuthorizeTask implements Callable {

    private AmConfig config;
    private String host;
    private String cookie;

    CookieAuthorizeTask(AmConfig config, String host, String cookie) {
        this.config = config;
        this.host = host;
        this.cookie = cookie;
    }

    @Override
    public final Object call() {
        final LoginAuthResult res = new CookieAuthenticator(new CookieConfig(config)).login(cookie, host);
        Bundle result;
        if (res.isSuccess()) {
            // The record's name is the login from the result, while the login and secret come from
            // the returned token; affinity comes from the call's config.
            final YandexAccount toReturn = AccountRecord.newInstance(res.login, res.token.login, "login", res.token.tokenSecret, config.getAffinity());
            YandexAccountManager.from(ContextHolder.getInstance(), config).addAccount(toReturn);
            final String accountName = res.login;
            final String accountType = Authenticator.getCurrentAccountTypeInSystem();
            result = new Bundle();
            // The keys authAccount and accountType are the values of AccountManager's
            // KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE, so callers can read them with those
            // constants.
            result.putString("authAccount", accountName);
            result.putString("accountType", accountType);
        } else {
            result = AuthHelper.buildAccountBundle(res);
        }
        return result;
    }
}
