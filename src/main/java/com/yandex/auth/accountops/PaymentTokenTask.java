/*
 * Callable behind getPaymentToken that returns a payment-token bundle. It first reuses an
 * unexpired token stored in TokenDatabase for the normalized login and client id. Only when none
 * exists does it log in with the password, save the new token and return it. A failed login
 * returns the result bundle, with captcha data when required. Input that fails validation and has
 * no stored token yields an error bundle.
 */
package com.yandex.auth.accountops;

import android.content.Context;
import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.Credentials;
import com.yandex.auth.WebViewFinishListener;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.authenticator.password.PasswordAuthResult;
import com.yandex.auth.authenticator.password.PasswordAuthenticator;
import com.yandex.auth.authenticator.password.PaymentAuthSource;
import com.yandex.auth.authenticator.payment.PaymentAuthenticator;
import com.yandex.auth.db.TokenDatabase;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ContextHolder;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.Callable;

final class PaymentTokenTask implements Callable {

    private AmConfig config;
    private Credentials credentials;

    PaymentTokenTask(AmConfig config, Credentials credentials) {
        this.config = config;
        this.credentials = credentials;
    }

    @Override
    public final Object call() {
        final Context context = ContextHolder.getInstance();
        // Each call opens its own TokenDatabase rather than the manager's lazily created one.
        final TokenDatabase db = new TokenDatabase(context);
        Bundle toReturn;

        final PaymentAuthSource listener = new PaymentAuthSource(config);
        final PasswordAuthenticator auth = new PasswordAuthenticator(listener, credentials);
        final PaymentAuthenticator payment = new PaymentAuthenticator(db, credentials, config, auth);
        final String accountType = Authenticator.getCurrentAccountTypeInSystem();

        // look for a stored payment token that has not expired yet
        final Collection<AuthToken> storedTokens = payment.payment.getTokens(payment.getNormalizedLogin(), payment.passwordAuthenticator.getClientId());
        final Date now = new Date();
        String token = null;
        for (AuthToken stored : storedTokens) {
            // The first token whose expiry is after now wins: for tokens expiring yesterday and
            // tomorrow in that order, the second is used, and its login field is returned as the
            // token.
            if (AndroidUtils.parseDate(stored.expiresAt).after(now)) {
                token = stored.login;
                break;
            }
        }
        final String login = payment.getNormalizedLogin();

        // Stored tokens take priority, so valid credentials do not force a new login while a
        // stored token is still unexpired.
        if (token != null) {
            toReturn = WebViewFinishListener.createAuthBundle(login, accountType, token);
        } else if (payment.credentials.isValidUserInput()) {
            final PasswordAuthResult res = payment.passwordCallback.authenticate();
            if (res.isSuccess()) {
                final AuthToken tokenToSave = res.token;
                // Saved under the normalized login so the next call finds it in the stored-token
                // lookup.
                payment.payment.saveToken(tokenToSave, login);
                toReturn = WebViewFinishListener.createAuthBundle(login, accountType, tokenToSave.login);
            } else {
                toReturn = AuthHelper.buildAccountBundle(res);
                final String msg = res.status;
                if ("captcha required".equals(msg) || "wrong captcha".equals(msg)) {
                    toReturn.putString("captchaKey", res.captchaUrl);
                    toReturn.putParcelable("captchaImage", res.captchaImage);
                }
            }
        } else {
            // Reached when no unexpired token exists and the credentials fail isValidUserInput; no
            // login is attempted.
            toReturn = AuthHelper.createErrorBundle(
                600,
                "no payment token for account"
            );
        }

        return toReturn;
    }
}
