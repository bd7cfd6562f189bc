/*
 * Registration request that posts a single token parameter and parses the reply as LoginResponse,
 * which carries the login when the server returns one.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.yandex.auth.base.request.ApiResponse;
import com.yandex.auth.reg.requests.RegBaseRequest;

import java.util.HashMap;
import java.util.Map;

public final class SessionTokenRequest extends RegBaseRequest {

	private String token;

	public SessionTokenRequest(String token, String url, Listener<LoginResponse> listener,
			ErrorListener error) {
		super(url, listener, error);
		this.token = token;
	}

	@Override
	protected final Map<String, String> getParams() {
		// The body is a new map holding only the token, with no client credentials.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		return params;
	}

	@Override
	public final ApiResponse createResponse() {
		return new LoginResponse();
	}
}
