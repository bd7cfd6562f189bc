package com.yandex.auth.authenticator.request;

import com.yandex.auth.login.AuthToken;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of a sign-in request (password grant, external auth). Besides the token it carries the
 * captcha the server asks for: captchaUrl is the captcha key sent back with the answer,
 * captchaImageUrl the picture to show.
 */
public class AuthenticatorResponse extends TokenResponse {
	public String token;
	public String userId;
	public String errorDescription;
	public String captchaUrl;
	public String captchaImageUrl;

	@Override
	protected Map<ErrorKey, String> buildErrorMessages() {
		Map<ErrorKey, String> errors = super.buildErrorMessages();
		errors.put(new ErrorKey(400, "invalid_grant", null), "invalid credentials");
		errors.put(new ErrorKey(400, "captcha_required", null), "captcha required");
		errors.put(new ErrorKey(400, "captcha_wrong", null), "wrong captcha");
		return errors;
	}

	@Override
	public final void parseBody(JSONObject json) throws JSONException {
		parseResponse(json);
	}

	@Override
	public final void parseErrorBody(int statusCode, String body) throws JSONException {
		onError(statusCode, body);
	}

	/**
	 * Reads a successful reply; the token fields are those of an OAuth token reply.
	 */
	public void parseResponse(JSONObject json) throws JSONException {
		super.parseBody(json);
		token = accessToken;
		userId = uid;
	}

	/**
	 * Reads an error reply: the mapped status, and the captcha key and image when present.
	 */
	public void onError(int statusCode, String body) throws JSONException {
		super.parseErrorBody(statusCode, body);
		final JSONObject json = new JSONObject(body);
		errorDescription = json.optString("error_description", null);
		if (json.has("x_captcha_key")) {
			captchaUrl = json.getString("x_captcha_key");
			captchaImageUrl = json.optString("x_captcha_url", null);
		}
	}

	public final boolean hasCaptcha() {
		return captchaUrl != null;
	}

	public final AuthToken getToken() {
		// An OAuth reply has its own lifetime and type; other replies carry only token and uid.
		if (accessToken != null) {
			return toToken();
		}
		return new AuthToken(token, 0L, null, userId);
	}

	public final AuthToken getAuthToken() {
		return getToken();
	}
}
