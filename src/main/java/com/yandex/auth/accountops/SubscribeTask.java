package com.yandex.auth.accountops;

import android.accounts.Account;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.authenticator.subscription.SubscriptionAuthSource;
import com.yandex.auth.authenticator.subscription.SubscriptionAuthenticator;
import com.yandex.auth.authenticator.subscription.SubscriptionAuthenticatorEntry;

import java.util.concurrent.Callable;

/**
 * Subscribes the account to an external service; success and failure both come back as a result
 * bundle.
 */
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
        new SubscriptionAuthenticatorEntry();
        final SubscriptionAuthSource source = new SubscriptionAuthSource(config);
        return AuthHelper.createResultBundle(new SubscriptionAuthenticator(source).subscribe(account, serviceId));
    }
}
