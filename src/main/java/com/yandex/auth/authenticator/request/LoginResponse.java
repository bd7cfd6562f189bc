/*
 * Registration response that also reads an optional login from a successful body and ignores error
 * bodies.
 */
package com.yandex.auth.authenticator.request;

import com.yandex.auth.reg.requests.RegJsonResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginResponse extends RegJsonResponse {

	public String login;

	@Override
	public final void parseBody(JSONObject json) throws JSONException {
		super.parseBody(json);
		// login stays null when the body has no login key.
		if (json.has("login")) {
			login = json.getString("login");
		}
	}

	/**
	 * Empty, so an error body changes no field here.
	 */
	@Override
	public final void parseErrorBody(int statusCode, String responseBody) {
	}

}
