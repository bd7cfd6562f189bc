package com.yandex.auth.authenticator;

import android.os.Bundle;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.authenticator.oauth.OAuthAuthenticator;

/**
 * Helpers shared by the authenticators that answer with an AccountManager-style bundle.
 */
public class BaseAuthenticator extends AuthenticatorBase {

    public static OAuthAuthenticator createOAuthAuthenticator(AmConfig config, AmTypes.Service service) {
        return new OAuthAuthenticator(config, service);
    }

    /**
     * Success gives the account name (when the result has one), the account type and the token;
     * a failure gives the error code and message of the result.
     */
    public static Bundle createBundle(AmConfig config, AuthResult result) {
        if (!result.isSuccess() || result.token == null) {
            if (result.errorMessage == null) {
                result.errorMessage = result.status;
            }
            return AuthHelper.buildAccountBundle(result);
        }
        final String name = result instanceof LoginAuthResult ? ((LoginAuthResult) result).login : null;
        return AuthHelper.createAuthBundle(name, Authenticator.getCurrentAccountTypeInSystem(), result.token.login);
    }
}
