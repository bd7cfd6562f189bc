/*
 * Parses OAuth token replies. A success body fills the token fields and sets status to "ok". An
 * error body is mapped to a readable status through a table keyed by ErrorKey, which subclasses
 * can extend by overriding buildErrorMessages. toToken packs the parsed fields into an AuthToken.
 */
package com.yandex.auth.authenticator.request;

import com.yandex.auth.base.request.ApiResponse;
import com.yandex.auth.login.AuthToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse extends ApiResponse {

	private Map<ErrorKey, String> errorMessages;
	public String accessToken;
	private String tokenType;
	private long expiresIn;
	public String uid;

	public TokenResponse() {
		// buildErrorMessages runs inside this constructor, so an override executes before the
		// subclass's own fields are initialised.
		errorMessages = buildErrorMessages();
	}

	protected Map<ErrorKey, String> buildErrorMessages() {
		Map<ErrorKey, String> errors = new HashMap<ErrorKey, String>();
		// A null description acts as a wildcard: (400, "invalid_request", any description) matches
		// this entry.
		errors.put(new ErrorKey(400, "invalid_request", null),
				"invalid request");
		errors.put(new ErrorKey(400, "unsupported_grant_type", null),
				"unsupported grant type");
		// The invalid_client entries need an exact description; (400, "invalid_client", "Other")
		// matches none of them and leaves status unchanged.
		errors.put(new ErrorKey(400, "invalid_client", "Client not found"),
				"client not found");
		errors.put(new ErrorKey(400, "invalid_client", "Wrong client secret"),
				"wrong client secret");
		errors.put(new ErrorKey(400, "invalid_client", "Client blocked"),
				"blocked client");
		errors.put(new ErrorKey(400, "unauthorized_client", null),
				"unauthorized client");
		errors.put(new ErrorKey(400, "invalid_scope", null),
				"invalid scope");
		return errors;
	}

	public final AuthToken toToken() {
		return new AuthToken(accessToken, expiresIn, tokenType, uid);
	}

	@Override
	public void parseBody(JSONObject jsonObject) throws JSONException {
		// token_type and access_token are required, and getString throws JSONException when either
		// is absent.
		tokenType = jsonObject.getString("token_type");
		accessToken = jsonObject.getString("access_token");
		// A missing expires_in gives 0 and a missing uid gives an empty string.
		expiresIn = jsonObject.optLong("expires_in");
		uid = jsonObject.optString("uid");
		status = "ok";
	}

	@Override
	public void parseErrorBody(int statusCode, String responseBody) throws JSONException {
		// The lookup is skipped when isKnown returns true, so a status already set is kept.
		if (!isKnown()) {
			final JSONObject jsonObj = new JSONObject(responseBody);
			String error = jsonObj.getString("error");
			// error_description is required as well; a reply without it throws JSONException
			// before any lookup.
			String errorDesc = jsonObj.getString("error_description");
			ErrorKey errKey = new ErrorKey(statusCode, error, errorDesc);
			if (errorMessages.containsKey(errKey)) {
				status = errorMessages.get(errKey);
			}
		}
	}
}
