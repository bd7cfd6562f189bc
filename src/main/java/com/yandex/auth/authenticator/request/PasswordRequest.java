/*
 * Password-grant token request. It sends the login and password with the base client fields, adds
 * the captcha key and answer when the credentials carry a key, and parses the reply as
 * AuthenticatorResponse.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.yandex.auth.Credentials;
import com.yandex.auth.authenticator.OAuthCredentials;
import com.yandex.auth.base.request.ApiResponse;

import java.util.Map;

public final class PasswordRequest extends OauthRequest {

	private Credentials credentials;

	public PasswordRequest(OAuthCredentials config, Credentials credentials,
			Listener<AuthenticatorResponse> listener, ErrorListener errorListener) {
		super(config, listener, errorListener);
		this.credentials = credentials;
	}

	@Override
	protected final Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("username", credentials.getLogin());
		params.put("password", credentials.getPassword());
		// The captcha fields are sent together and only when a key is set. With a key but no
		// answer, x_captcha_answer is still put, with a null value.
		if (credentials.getCaptchaKey() != null) {
			params.put("x_captcha_key", credentials.getCaptchaKey());
			params.put("x_captcha_answer", credentials.getCaptchaAnswer());
		}
		return params;
	}

	@Override
	public final ApiResponse createResponse() {
		// The reply is parsed as an AuthenticatorResponse.
		return new AuthenticatorResponse();
	}

	@Override
	protected final String getGrantType() {
		return "password";
	}
}
