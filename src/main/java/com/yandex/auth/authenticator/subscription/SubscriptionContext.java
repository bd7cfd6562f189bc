/*
 * Carries the AmConfig that SubscriptionTokenFetcher uses for token and URL lookups.
 */
package com.yandex.auth.authenticator.subscription;

import com.yandex.auth.AmConfig;

public final class SubscriptionContext {
    final AmConfig config;

    public SubscriptionContext(final AmConfig config) {
        this.config = config;
    }
}
