/*
 * Token request with the x-token grant. It sends an existing access token with the base client
 * fields and parses the reply as OauthResponse.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.yandex.auth.authenticator.OAuthCredentials;
import com.yandex.auth.base.request.ApiResponse;

import java.util.Map;

public final class XTokenRequest extends OauthRequest {

	private final String accessToken;

	public XTokenRequest(OAuthCredentials config, String token,
			Listener<OauthResponse> listener, ErrorListener errorListener) {
		super(config, listener, errorListener);
		accessToken = token;
	}

	@Override
	protected final Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// The body is client_id, client_secret, grant_type=x-token and access_token.
		params.put("access_token", accessToken);
		return params;
	}

	/**
	 * The reply is parsed as a OauthResponse.
	 */
	@Override
	public final ApiResponse createResponse() {
		return new OauthResponse();
	}

	@Override
	protected final String getGrantType() {
		return "x-token";
	}
}
