/*
 * Callable behind subscribeToService: it fetches a subscription for the account and external
 * service id through SubscriptionTokenFetcher. The result is turned into a bundle by
 * BaseAuthenticator.createBundle.
 */
package com.yandex.auth.accountops;

import android.accounts.Account;

import com.yandex.auth.AmConfig;
import com.yandex.auth.authenticator.BaseAuthenticator;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.subscription.SubscriptionContext;
import com.yandex.auth.authenticator.subscription.SubscriptionTokenFetcher;

import java.util.concurrent.Callable;

final class SubscribeTask implements Callable {

    private Account account;
    private int serviceId;
    private AmConfig config;

    SubscribeTask(Account account, int serviceId, AmConfig config) {
        this.account = account;
        this.serviceId = serviceId;
        this.config = config;
    }

    @Override
    public final Object call() {
        final SubscriptionContext source = new SubscriptionContext(config);
        final AuthResult result = new SubscriptionTokenFetcher(source).fetchSubscription(account, serviceId);
        return BaseAuthenticator.createBundle(config, result);
    }
}
