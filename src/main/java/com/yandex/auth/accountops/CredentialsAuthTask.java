package com.yandex.auth.accountops;

import com.yandex.auth.AmConfig;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.password.ConfigAuthSource;
import com.yandex.auth.authenticator.password.PasswordAuthenticator;
import com.yandex.auth.authenticator.passwordOauth.PasswordOauthAuthenticator;

import java.util.concurrent.Callable;

/**
 * Signs in with login and password; the captcha key from the config is attached to the
 * credentials.
 */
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
        final Credentials withCaptcha = credentials.withCaptchaKey(config.config.mCaptchaKey);
        // The raw authentication result is turned into a bundle using the given config.
        return PasswordOauthAuthenticator.createBundle(config,
                new PasswordAuthenticator(source, withCaptcha, null).authenticate());
    }
}
