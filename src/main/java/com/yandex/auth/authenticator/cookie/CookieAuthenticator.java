/*
 * Turns a session cookie into a token and then a login name in two blocking steps on the shared
 * request queue. A SessionIdRequest to the LOGIN token URL yields the token. Only if that succeeds
 * does a SessionTokenRequest, sent with the token's login to the registrator login URL, supply the
 * final status and login. Both steps write into the same LoginAuthResult object.
 */
package com.yandex.auth.authenticator.cookie;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.AmTypes;
import com.yandex.auth.authenticator.AuthenticatorBase;
import com.yandex.auth.authenticator.LoginAuthResult;
import com.yandex.auth.authenticator.OAuthCredentials;
import com.yandex.auth.authenticator.request.LoginResponse;
import com.yandex.auth.authenticator.request.SessionIdRequest;
import com.yandex.auth.authenticator.request.SessionTokenRequest;
import com.yandex.auth.authenticator.request.TokenResponse;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.accountops.ClientInfo;
import com.yandex.auth.accountops.OauthTokenUrlBuilder;
import com.yandex.auth.accountops.RegistratorUrlBuilder;

import java.util.concurrent.ExecutionException;

public final class CookieAuthenticator extends AuthenticatorBase {

    private final CookieConfig config;

    /**
     * Created once in the constructor and returned by every login call. A second call on the same
     * instance overwrites the fields of the object it returned earlier.
     */
    private LoginAuthResult result;
    private RequestQueue requestQueue;

    public CookieAuthenticator(CookieConfig config) {
        this.config = config;
        result = new LoginAuthResult();
        requestQueue = ClientInfo.getRequestQueue();
    }

    public LoginAuthResult login(String sessionId, String host) {
        try {
            RequestFuture<TokenResponse> future = RequestFuture.newFuture();
            String tokenUrl = new OauthTokenUrlBuilder(config.config, AmTypes.Service.LOGIN).buildTokenUrl();
            String clientId = AppStartup.getConfig(config.config).credentials.clientId;
            String clientSecret = AppStartup.getConfig(config.config).credentials.clientSecret;
            OAuthCredentials credentials = new OAuthCredentials(tokenUrl, clientId, clientSecret);
            SessionIdRequest cookieRequest = new SessionIdRequest(credentials, host, sessionId, future, future);
            requestQueue.add(cookieRequest);
            // A failure of the first request is handled here rather than in the outer catch. This
            // gives handleError a fresh TokenResponse and lets the method stop before the second
            // request.
            try {
                TokenResponse tokenResponse = future.get();
                result.status = tokenResponse.status;
                result.token = tokenResponse.toToken();
            } catch (ExecutionException e) {
                handleError(result, new TokenResponse(), e);}
            // Returns early unless the exchange succeeded, so the login lookup never runs without
            // a token.
            if (!result.isSuccess()) {
                return result;
            }
            String loginUrl = new RegistratorUrlBuilder(config.config).buildLoginUrl();
            RequestFuture<LoginResponse> tokenFuture = RequestFuture.newFuture();
            SessionTokenRequest tokenRequest = new SessionTokenRequest(result.token.login, loginUrl, tokenFuture, tokenFuture);
            requestQueue.add(tokenRequest);
            LoginResponse tokenResponse = tokenFuture.get();
            result.status = tokenResponse.status;
            result.login = tokenResponse.login;
        } catch (InterruptedException e) {
            result.status = "unknown";
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            handleError(result, e);}

        return result;
    }

}
