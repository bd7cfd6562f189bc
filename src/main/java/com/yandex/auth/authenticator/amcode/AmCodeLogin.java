/*
 * Exchanges an authorization code for an OAuth token under the LOGIN service and returns the
 * outcome as a Bundle, using OAuthAuthenticator's blocking request path.
 */
package com.yandex.auth.authenticator.amcode;

import android.os.Bundle;

import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.authenticator.BaseAuthenticator;
import com.yandex.auth.authenticator.OAuthCredentials;
import com.yandex.auth.authenticator.oauth.OAuthAuthenticator;
import com.yandex.auth.authenticator.request.AuthorizationCodeRequest;
import com.yandex.auth.authenticator.request.OauthResponse;

public final class AmCodeLogin extends BaseAuthenticator {

    /**
     * The request is signed with the authenticator's holder client id and secret, not its own
     * pair. executeRequest blocks until a response or error arrives. The service is stamped on the
     * result after that call and before createBundle, so the bundle carries it.
     */
    public static Bundle login(String code, final AmConfig config) {
        final OAuthAuthenticator authenticator = createOAuthAuthenticator(config, AmTypes.Service.LOGIN);
        final OAuthCredentials credentials = new OAuthCredentials(authenticator.tokenUrl, authenticator.holderClientId, authenticator.holderClientSecret);
        final RequestFuture<OauthResponse> future = RequestFuture.newFuture();
        final AuthorizationCodeRequest request = new AuthorizationCodeRequest(credentials, code, future, future);
        authenticator.executeRequest(request, future);
        authenticator.result.service = AmTypes.Service.LOGIN;
        return createBundle(config, authenticator.result);
    }

}
