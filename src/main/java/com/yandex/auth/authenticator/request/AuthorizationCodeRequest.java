/*
 * OAuth token request that exchanges an authorization code for a token. The base class supplies
 * the client fields and grant type, this class adds the code, and the reply is parsed as
 * OauthResponse.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.yandex.auth.authenticator.OAuthCredentials;
import com.yandex.auth.base.request.ApiResponse;

import java.util.Map;

public final class AuthorizationCodeRequest extends OauthRequest {

	private final String code;

	public AuthorizationCodeRequest(OAuthCredentials config, String authCode,
			Listener<OauthResponse> listener, ErrorListener errorListener) {
		super(config, listener, errorListener);
		code = authCode;
	}

	@Override
	protected final Map<String, String> getParams() {
		// Extends the base map, so the body carries client_id, client_secret,
		// grant_type=authorization_code and code.
		Map<String, String> params = super.getParams();
		params.put("code", code);
		return params;
	}

	@Override
	public final ApiResponse createResponse() {
		return new OauthResponse();
	}

	@Override
	protected final String getGrantType() {
		return "authorization_code";
	}
}
