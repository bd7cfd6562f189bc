/*
 * Registration request that sends a value in the Ya-oauth-header header and parses the reply as
 * ErrorResponse.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.yandex.auth.base.request.ApiResponse;
import com.yandex.auth.reg.requests.RegBaseRequest;

import java.util.HashMap;
import java.util.Map;

public final class OauthHeaderRequest extends RegBaseRequest {

	private String oauthHeader;

	public OauthHeaderRequest(String url, String header, Listener<ErrorResponse> listener,
			ErrorListener error) {
		super(url, listener, error);
		oauthHeader = header;
	}

	@Override
	public final ApiResponse createResponse() {
		return new ErrorResponse();
	}

	@Override
	public final Map<String, String> getHeaders() {
		// Returns a fresh map holding only this header, so no headers from the superclass are
		// merged in here.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Ya-oauth-header", oauthHeader);
		return headers;
	}
}
