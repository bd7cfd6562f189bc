/*
 * Holds the inputs for a payment sign-in: the payment parameters, the credentials with the
 * configured captcha key applied, a PaymentAuthSource built from the config, and a caller's
 * callback. Every field is set once in the constructor, and getNormalizedLogin reads the login
 * from the stored credentials.
 */
package com.yandex.auth.authenticator.payment;

import com.yandex.auth.AmConfig;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.password.AuthSource;
import com.yandex.auth.authenticator.password.PaymentAuthSource;
import com.yandex.auth.authenticator.password.PasswordAuthenticator;
import com.yandex.auth.payment.PaymentParams;
import com.yandex.auth.util.AccountUtils;

public final class PaymentAuthenticator {

	public final PaymentParams payment;

	public final Credentials credentials;

	public final AuthSource passwordAuthenticator;
	public final PasswordAuthenticator passwordCallback;

	public PaymentAuthenticator(PaymentParams param, Credentials eventualCredentials, AmConfig config,
			PasswordAuthenticator callback) {
		payment = param;
		// Stores the object returned by withCaptchaKey, not the argument, so the captcha key from
		// config.config.mCaptchaKey is what later readers of credentials see.
		credentials = eventualCredentials.withCaptchaKey(config.config.mCaptchaKey);
		passwordAuthenticator = new PaymentAuthSource(config);
		passwordCallback = callback;
	}

	public final String getNormalizedLogin() {
		return AccountUtils.normalizeLogin(credentials.getLogin());
	}
}
