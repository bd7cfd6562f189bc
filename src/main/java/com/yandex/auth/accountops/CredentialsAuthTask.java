/*
 * Callable behind getAuthTokenByCredentials: it authenticates login and password with
 * PasswordAuthenticator, using a ConfigAuthSource built from the config and login. The result is
 * turned into a bundle by PasswordOauthAuthenticator.createBundle.
 */
package com.yandex.auth.accountops;

import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.password.ConfigAuthSource;
import com.yandex.auth.authenticator.password.PasswordAuthResult;
import com.yandex.auth.authenticator.password.PasswordAuthenticator;
import com.yandex.auth.authenticator.passwordOauth.PasswordOauthAuthenticator;

import java.util.concurrent.Callable;

final class CredentialsAuthTask implements Callable {

    private Credentials credentials;
    private AmConfig config;

    CredentialsAuthTask(Credentials credentials, AmConfig config) {
        this.credentials = credentials;
        this.config = config;
    }

    @Override
    public final Object call() {
        new PasswordOauthAuthenticator();
        final ConfigAuthSource source = new ConfigAuthSource(config, credentials.getLogin(), null);
        // The config's captcha key is attached through withCaptchaKey, and the credentials it
        // returns are the ones authenticated.
        final Credentials withCaptcha = credentials.withCaptchaKey(config.config.mCaptchaKey);
        final PasswordAuthResult result = new PasswordAuthenticator(source, withCaptcha, null).authenticate();
        final Bundle bundle = PasswordOauthAuthenticator.createBundle(config, result);
        // On captcha statuses the caller gets the key to answer with and the image to show.
        if ("captcha required".equals(result.status) || "wrong captcha".equals(result.status)) {
            bundle.putString("captchaKey", result.captchaUrl);
            bundle.putParcelable("captchaImage", result.captchaImage);
        }
        return bundle;
    }
}
