/*
 * Logs in with user credentials in up to three blocking requests on the shared queue. First comes
 * a password exchange, sent either to the external service or as a PasswordRequest to the source's
 * token URL. If that fails and a captcha is asked for, an image request loads it. For the LOGIN
 * service, a SessionTokenRequest then resolves the login name. All results gather in one
 * PasswordAuthResult.
 */
package com.yandex.auth.authenticator.password;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.AuthenticatorBase;
import com.yandex.auth.authenticator.OAuthCredentials;
import com.yandex.auth.authenticator.request.AuthenticatorResponse;
import com.yandex.auth.authenticator.request.LoginResponse;
import com.yandex.auth.authenticator.request.PasswordRequest;
import com.yandex.auth.authenticator.request.SessionTokenRequest;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.external.requests.ExternalAuthRequest;
import com.yandex.auth.external.requests.ExternalAuthResponse;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.accountops.ClientInfo;

import java.util.concurrent.ExecutionException;

public final class PasswordAuthenticator extends AuthenticatorBase {

    /**
     * When non-null, the exchange goes through ExternalAuthRequest instead of PasswordRequest; the
     * two-argument constructor leaves it null.
     */
    private final ExternalServiceInfo externalSource;
    private final AuthSource authSource;
    private final Credentials credentials;

    private PasswordAuthResult result;
    private RequestQueue requestQueue;

    public PasswordAuthenticator(AuthSource authSource, Credentials credentials,
                                 ExternalServiceInfo externalSource) {
        this.authSource = authSource;
        this.result = new PasswordAuthResult();
        this.requestQueue = ClientInfo.getRequestQueue();
        this.externalSource = externalSource;
        this.credentials = credentials;
    }

    public PasswordAuthenticator(AuthSource authSource, Credentials credentials) {
        this(authSource, credentials, null);
    }

    /**
     * The inner try handles exchange failures so captcha data can be collected. The outer try
     * handles failures of the captcha image load and the login lookup.
     */
    public PasswordAuthResult authenticate() {
        try {
            try {
                final AuthenticatorResponse response;
                if (externalSource != null) {
                    final RequestFuture<ExternalAuthResponse> future = RequestFuture.newFuture();
                    final ExternalAuthRequest request =
                            ExternalAuthRequest.createLoginRequest(authSource.getConfig(), credentials, future);
                    requestQueue.add(request);
                    response = future.get();
                } else {
                    final RequestFuture<AuthenticatorResponse> future = RequestFuture.newFuture();
                    final OAuthCredentials authCredentials = new OAuthCredentials(authSource.getSessionKey(),
                            authSource.getClientId(), authSource.getClientSecret());
                    final PasswordRequest request = new PasswordRequest(authCredentials, credentials, future, future);
                    requestQueue.add(request);
                    response = future.get();
                }
                // Both branches yield an AuthenticatorResponse, so the token and status are taken
                // the same way. The token's userId is set to the source's client id.
                AuthToken token = response.getToken();
                token.userId = authSource.getClientId();
                result.token = token;
                result.status = response.status;
            } catch (InterruptedException e) {
                result.status = "unknown";
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // A fresh response is passed to handleError, and the captcha check below reads
                // that same object.
                AuthenticatorResponse response = new AuthenticatorResponse();
                handleError(result, response, e);
                // The server asked for a captcha: load its image
                if (response.hasCaptcha()) {
                    result.captchaUrl = response.captchaUrl;

                    String captchaImageUrl = response.captchaImageUrl;
                    RequestFuture<Bitmap> captchaFuture = RequestFuture.newFuture();
                    // With zero max width and height and a null decode config, Volley decodes the
                    // image at full size with its default bitmap config.
                    ImageRequest captchaRequest = new ImageRequest(captchaImageUrl, captchaFuture, 0, 0, null, captchaFuture);
                    requestQueue.add(captchaRequest);
                    result.captchaImage = captchaFuture.get();
                }
            }
            // Returns early unless the exchange succeeded, so any captcha fields reach the caller
            // and the login lookup only runs with a token.
            if (!result.isSuccess()) {
                return result;
            }
            // Only the LOGIN service asks the server for the login name, and that reply also
            // overwrites the status. Other services take the login from the entered credentials.
            if (authSource.isLogin()) {
                String loginUrl = authSource.getUuid();
                RequestFuture<LoginResponse> tokenFuture = RequestFuture.newFuture();
                SessionTokenRequest tokenRequest =
                        new SessionTokenRequest(result.token.login, loginUrl, tokenFuture, tokenFuture);
                requestQueue.add(tokenRequest);
                LoginResponse response = tokenFuture.get();
                result.login = response.login;
                result.status = response.status;
            } else {
                result.login = credentials.getLogin();
            }
            // Reached only after a completed exchange; early returns and caught errors leave the
            // service unset.
            result.service = authSource.getService();
        } catch (InterruptedException e) {
            result.status = "unknown";
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            handleError(result, e);
        }
        return result;
    }
}
