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
     * Success gives the account name and the token (when the result has them) and the account type;
     * a failure gives the error code and message of the result.
     */
    public static Bundle createBundle(AmConfig config, AuthResult result) {
        if (!result.isSuccess()) {
            if (result.errorMessage == null) {
                result.errorMessage = result.status;
            }
            return AuthHelper.buildAccountBundle(result);
        }
        final String name = result instanceof LoginAuthResult ? ((LoginAuthResult) result).login : null;
        // A call that gets no token (a subscription) answers with the account type only.
        final String token = result.token != null ? result.token.login : null;
        return AuthHelper.createAuthBundle(name, Authenticator.getCurrentAccountTypeInSystem(), token);
    }
}
