package com.yandex.auth.authenticator.request;

import com.yandex.auth.login.AuthToken;

import java.util.Map;

/**
 * Reply of the token exchanges (x-token, authorization code). A refused grant means the token or
 * code given is no longer valid.
 */
public class OauthResponse extends TokenResponse {

	@Override
	protected Map<ErrorKey, String> buildErrorMessages() {
		Map<ErrorKey, String> errors = super.buildErrorMessages();
		errors.put(new ErrorKey(400, "invalid_grant", null), "expired token");
		return errors;
	}

	public final AuthToken getToken() {
		return toToken();
	}
}
