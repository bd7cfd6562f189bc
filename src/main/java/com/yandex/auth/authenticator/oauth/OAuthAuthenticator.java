/*
 * Runs blocking OAuth token requests on the shared Volley queue and records the outcome in one
 * public AuthResult. authenticate sends an XTokenRequest signed with the client pair from the
 * passed config. Other callers can instead build their own request from the public tokenUrl and
 * holder credentials and run it through executeRequest.
 */
package com.yandex.auth.authenticator.oauth;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.AuthenticatorBase;
import com.yandex.auth.authenticator.OAuthCredentials;
import com.yandex.auth.authenticator.request.OauthRequest;
import com.yandex.auth.authenticator.request.OauthResponse;
import com.yandex.auth.authenticator.request.XTokenRequest;
import com.yandex.auth.config.AuthAppConfig;
import com.yandex.auth.config.ConfigHolder;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.accountops.ClientInfo;
import com.yandex.auth.accountops.OauthTokenUrlBuilder;

import java.util.concurrent.ExecutionException;

public final class OAuthAuthenticator extends AuthenticatorBase {

    private final String clientId;
    private final String clientSecret;

    /**
     * Shared by every request run on this instance; each success overwrites its token, status and
     * response.
     */
    public final AuthResult result;
    public final String tokenUrl;
    public final String holderClientId;
    public final String holderClientSecret;

    private final RequestQueue requestQueue;


    /**
     * The token URL and both client pairs are fixed here for the given service. The cast requires
     * the config to be an AmConfig at runtime, or a ClassCastException is thrown.
     */
    public OAuthAuthenticator(AuthAppConfig config, AmTypes.Service service) {
        tokenUrl = new OauthTokenUrlBuilder(config, service).buildTokenUrl();
        clientId = config.getClientId(service);
        clientSecret = config.getClientSecret(service);
        result = new AuthResult();
        requestQueue = ClientInfo.getRequestQueue();

        // holderClientId and holderClientSecret come from the startup config holder, not from the
        // passed config.
        ConfigHolder holder = AppStartup.getConfig((AmConfig) config);
        holderClientId = holder.getClientId(service);
        holderClientSecret = holder.getClientSecret(service);
    }

    public AuthResult authenticate(String token) {
        final OAuthCredentials credentials = new OAuthCredentials(tokenUrl, clientId, clientSecret);
        final RequestFuture<OauthResponse> future = RequestFuture.newFuture();
        final XTokenRequest request = new XTokenRequest(credentials, token, future, future);
        executeRequest(request, future);
        return result;
    }

    /**
     * Blocks the calling thread until the future completes. On success, the token's userId is set
     * from the request's config uid. On ExecutionException, handleError gets a fresh
     * OauthResponse. On interrupt, only the thread flag is restored and the result keeps what it
     * already held.
     */
    public void executeRequest(OauthRequest<OauthResponse> request, RequestFuture<OauthResponse> future) {
        requestQueue.add(request);
        try {
            final OauthResponse response = future.get();
            final AuthToken token = response.getToken();
            token.userId = request.config.uid;
            result.token = token;
            result.status = response.status;
            result.response = response;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            handleError(result, new OauthResponse(), e);
        }
    }

}
