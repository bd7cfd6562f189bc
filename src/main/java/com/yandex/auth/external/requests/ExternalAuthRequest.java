/*
 * Volley POST request for logging in through an external mail account, either by a social task id
 * or by email and password. Each static factory builds the endpoint URL, constructs the request,
 * then adds the client id and secret from the config. That order matters because applyConfig
 * writes into the params map that the constructor creates. At send time getParams merges the
 * common analytics parameters with these, and parseJson turns the reply into an
 * ExternalAuthResponse.
 */
package com.yandex.auth.external.requests;

import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.yandex.auth.AmConfig;
import com.yandex.auth.Credentials;
import com.yandex.auth.analytics.Analytics;
import com.yandex.auth.config.ConfigHolder;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.accountops.JsonPostRequest;
import com.yandex.auth.accountops.RegistratorUrlBuilder;
import com.yandex.auth.accountops.SocialResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalAuthRequest extends JsonPostRequest<ExternalAuthResponse> {
    private Map<String, String> params;

    private ExternalAuthRequest(String url, Credentials credentials, RequestFuture<ExternalAuthResponse> responseListener) {
        // The RequestFuture serves as both the success and the error listener, so a caller can
        // block on its result.
        super(url, responseListener, responseListener);
        this.params = new HashMap<>();
        this.params.put("password", credentials.getPassword());
        this.params.put("email", credentials.getLogin());
    }

    private ExternalAuthRequest(String url, String taskId, SocialResponseListener
            responseListener) {
        super(url, responseListener);
        this.params = new HashMap<>();
        this.params.put("social_task_id", taskId);
    }

    private void applyConfig(AmConfig config) {
        final ConfigHolder cfgHolder = AppStartup.getConfig(config);
        this.params.put("client_id", cfgHolder.credentials.clientId);
        this.params.put("client_secret", cfgHolder.credentials.clientSecret);
    }

    @Override
    public final String getUrl() {
        return this.baseUrl;
    }

    @Override
    protected final Map<String, String> getParams() {
        Map<String, String> commonParams = Analytics.commonParams();
        // Own params are added last, so on a key clash they replace the common value.
        commonParams.putAll(this.params);
        return commonParams;
    }

    @Override
    public final Response<ExternalAuthResponse> parseJson(JSONObject json) throws JSONException {
        ExternalAuthResponse account = new ExternalAuthResponse();
        account.parseResponse(json);
        // A null cache entry keeps Volley from caching the reply.
        return Response.success(account, null);
    }

    public static ExternalAuthRequest createOAuthRequest(AmConfig config, String taskId, SocialResponseListener responseListener) {
        // The endpoint URL is the builder's result plus the endpoint name and a trailing ?.
        String url = new RegistratorUrlBuilder(config).buildUrl(new String[0]) + "external_auth_by_oauth?";
        ExternalAuthRequest request = new ExternalAuthRequest(url, taskId, responseListener);
        request.applyConfig(config);
        return request;
    }

    public static ExternalAuthRequest createLoginRequest(AmConfig config, Credentials credentials, RequestFuture<ExternalAuthResponse> responseListener) {
        String url = new RegistratorUrlBuilder(config).buildUrl(new String[0]) + "external_auth_by_login?";
        ExternalAuthRequest request = new ExternalAuthRequest(url, credentials, responseListener);
        request.applyConfig(config);
        return request;
    }
}
