/*
 * Uncached POST that sends a provider token together with the client id and secret taken from the
 * holder that AppStartup.getConfig returns. The raw NetworkResponse counts as a success but is
 * delivered to no one, so callers learn only of failures, through the error listener.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.yandex.auth.AmConfig;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.accountops.UrlRequest;
import com.yandex.auth.config.ConfigHolder;

import java.util.HashMap;
import java.util.Map;

public final class ProviderTokenRequest extends UrlRequest {

	private String providerToken;
	private final AmConfig config;

	public ProviderTokenRequest(String url, AmConfig config, String token,
			ErrorListener error) {
		super(Method.POST, url, error);
		this.config = config;
		providerToken = token;
		setShouldCache(false);
	}

	@Override
	protected final Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		// Looked up each time the body is built rather than in the constructor, so the client
		// credentials are the ones current at send time.
		ConfigHolder holder = AppStartup.getConfig(config);

		params.put("provider_token", providerToken);
		params.put("client_id", holder.credentials.clientId);
		params.put("client_secret", holder.credentials.clientSecret);
		return params;
	}

	@Override
	protected final Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		// Accepts any raw response without parsing it and passes no cache entry.
		return Response.success(response, null);
	}

	@Override
	protected final void deliverResponse(Object o) {
		// к этому запросу не привязан ни один слушатель, так что ответ никому не передаётся
	}

}
