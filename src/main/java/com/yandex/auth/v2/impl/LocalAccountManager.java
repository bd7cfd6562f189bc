/*
 * Serves auth tokens for accounts kept in the local account database. The blocking path looks up
 * the account and picks the TEAM or LOGIN service from its type. It returns a cached token for
 * that service's client id, or else exchanges the account's stored x-token through
 * OAuthAuthenticator and caches the result. The asynchronous getAuthToken path instead queues a
 * TokenCallable on the shared AsyncDispatcher and returns its future. The token database is
 * created on first use and reused afterwards.
 */
package com.yandex.auth.v2.impl;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.YandexAccountManagerContractV2;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.async.AsyncAccountManagerFuture;
import com.yandex.auth.async.AsyncDispatcher;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.oauth.OAuthAuthenticator;
import com.yandex.auth.db.TokenDatabase;
import com.yandex.auth.exceptions.AmException;
import com.yandex.auth.exceptions.EmptyXTokenException;
import com.yandex.auth.exceptions.IllegalStatusException;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.sync.database.AccountDatabase;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.ContextHolder;

import java.util.List;

public final class LocalAccountManager implements
        YandexAccountManagerContractV2 {

    /**
     * Package-visible so TokenCallable can read the config when it builds its bundle.
     */
    final AmConfig config;

    private final AccountDatabase accountDatabase;
    private final Context context;

    private TokenDatabase database;

    public LocalAccountManager(AmConfig config) {
        context = ContextHolder.getContext();

        this.config = config;
        accountDatabase = new AccountDatabase();
    }

    @Override
    public String blockingGetAuthToken(String accountName) throws AmException {
        // The account list is read again from AccountDatabase on each call and searched by name.
        AccountRecord account = AccountUtils.findAccount(getLocalAccounts(), accountName);

        if (account == null) {
            throw new EmptyXTokenException("Account '" + accountName
                    + "' not found in local database");
        } else if (account.getPassword() == null) {
            throw new AmException("Account '" + accountName
                    + "' has null xtoken");
        }

        AmTypes.Service service;

        // Only the exact type "team" maps to TEAM, and every other type, null included, falls back
        // to LOGIN. The chosen service sets the client id used for both the cache lookup and
        // authentication.
        if ("team".equals(account.getAccountType())) {
            service = AmTypes.Service.TEAM;
        } else {
            service = AmTypes.Service.LOGIN;
        }

        final String clientId = config.getClientId(service);
        final List<AuthToken> tokens = getTokenDatabase().getTokens(account.name, clientId);

        AuthToken authToken = null;

        // When several tokens are cached for this account and client id, the first one in the list
        // is used.
        if (tokens.size() > 0) {
            authToken = tokens.get(0);
        }

        // No cached token: exchange the x-token for a new one
        if (authToken == null) {
            final String xToken = account.getPassword();

            final OAuthAuthenticator authenticator = new OAuthAuthenticator(config, service);
            final AuthResult result = authenticator.authenticate(xToken);

            if (result.isSuccess()) {
                authToken = result.authToken;
                // Saving under the account name lets the next call for the same account and client
                // id find this token instead of authenticating again.
                getTokenDatabase().saveToken(authToken, account.name);
            } else {
                // xtoken invalid
                throw new IllegalStatusException(result.errorMessage);
            }
        }

        return authToken.login;
    }

    @Override
    public void invalidateAuthToken(String token) {
        // Deletes by token value, so a later blocking call for that account may find nothing
        // cached and authenticate again.
        getTokenDatabase().deleteToken(token);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Account account,
            AccountManagerCallback<Bundle> callback, Handler h) {
        // Only the name is taken from the Account, so the callable holds just this string.
        final String accountName = account.name;
        final AsyncAccountManagerFuture tokenFuture = new AsyncAccountManagerFuture(
                context,
                callback,
                h,
                new TokenCallable(this, accountName));
        AsyncDispatcher.getInstance().enqueue(tokenFuture);
        return tokenFuture;
    }

    private synchronized List<AccountRecord> getLocalAccounts() {
        return accountDatabase.getAccounts();
    }

    private TokenDatabase getTokenDatabase() {
        if (database == null) {
            database = new TokenDatabase(context);
        }
        return database;
    }
}
