/*
 * Session-id grant token request. It adds the session id and host to the base client fields and
 * parses the reply as TokenResponse.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.yandex.auth.authenticator.OAuthCredentials;
import com.yandex.auth.base.request.ApiResponse;

import java.util.Map;

public final class SessionIdRequest extends OauthRequest {

	private final String host;
	private final String sessionId;

	public SessionIdRequest(OAuthCredentials config,
			String host, String sessionId, Listener<TokenResponse> listener,
			ErrorListener errorListener) {
		super(config, listener, errorListener);
		this.host = host;
		this.sessionId = sessionId;
	}

	@Override
	protected final Map<String, String> getParams() {
		// The resulting body is client_id, client_secret, grant_type=sessionid, sessionid and
		// host.
		Map<String, String> params = super.getParams();
		params.put("sessionid", sessionId);
		params.put("host", host);
		return params;
	}

	@Override
	public final ApiResponse createResponse() {
		return new TokenResponse();
	}

	@Override
	protected final String getGrantType() {
		return "sessionid";
	}

}
