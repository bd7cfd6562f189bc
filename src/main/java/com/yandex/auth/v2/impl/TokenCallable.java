/*
 * Defers building an auth bundle for one account name until it is called. At that point it asks
 * OAuthAccountBundle for a bundle built from the owner's config, the current analytics
 * identifiers, a null argument and false.
 */
package com.yandex.auth.v2.impl;

import com.yandex.auth.analytics.AnalyticsIdentifiers;
import com.yandex.auth.authenticator.oauth.OAuthAccountBundle;

import java.util.concurrent.Callable;

final class TokenCallable implements Callable {

	private String accountName;
	private LocalAccountManager owner;

	TokenCallable(LocalAccountManager owner, String accountName) {
		this.owner = owner;
		this.accountName = accountName;
	}

    @Override
    public Object call() {
        return OAuthAccountBundle.getAuthBundle(owner.config, accountName, null,
                AnalyticsIdentifiers.current(), false);
    }
}
