/*
 * Base for OAuth token requests posted to config.url. getParams fills client_id, client_secret and
 * the grant_type chosen by each subclass, and subclasses add their own fields to the map it
 * returns.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.yandex.auth.authenticator.OAuthCredentials;
import com.yandex.auth.base.request.ParsedRequest;

import java.util.HashMap;
import java.util.Map;

public abstract class OauthRequest<T extends TokenResponse> extends ParsedRequest<T> {

	public OAuthCredentials config;

	public OauthRequest(OAuthCredentials config, Listener<T> listener,
			ErrorListener errorListener) {
		super(config.url, listener, errorListener);
		this.config = config;
	}

	@Override
	protected Map<String, String> getParams() {
		// A new mutable HashMap on each call, which subclasses depend on when they put extra
		// entries into it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", config.clientId);
		params.put("client_secret", config.clientSecret);
		params.put("grant_type", getGrantType());
		return params;
	}

	/**
	 * Supplies the grant_type value, for example "password" or "x-token".
	 */
	protected abstract String getGrantType();
}
