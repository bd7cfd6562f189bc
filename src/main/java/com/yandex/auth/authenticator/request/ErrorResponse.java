/*
 * Parses registration error replies. When the JSON status is "error", status becomes "error" and
 * is then replaced by a readable text for a matching entry of the errors array. Unknown codes
 * leave status at "error", and any other status value leaves it unchanged.
 */
package com.yandex.auth.authenticator.request;

import com.yandex.auth.reg.requests.RegJsonResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorResponse extends RegJsonResponse {

	@Override
	public final void parseErrorBody(int statusCode, String responseBody) throws JSONException {
		final JSONObject jsonObj = new JSONObject(responseBody);
		// getString throws JSONException when the body has no status key, and the JSONObject
		// constructor throws on a body that is not JSON.
		if (jsonObj.getString("status").equals("error")) {
			status = "error";
			parseErrors(jsonObj);
		}
	}

	private void parseErrors(JSONObject jsonObj) throws JSONException {
		final JSONArray errors = jsonObj.getJSONArray("errors");
		// The code-to-text table is rebuilt on every call.
		Map<String, String> jsonErrors = new HashMap<String, String>();
		jsonErrors.put("subscriptionnotallowed",
				"subscription not allowed");
		jsonErrors.put("requiresaccountwithlogin",
				"requires account with login");
		jsonErrors.put("requiresaccountwithpassword",
				"requires account with password");
		jsonErrors.put("yastaffloginoccupied",
				"staff login occupied");
		jsonErrors.put("yastafflogininvalid",
				"staff login invalid");
		jsonErrors.put("blackboxfailed",
				"blackbox failed");
		// Each match overwrites status, so with errors [blackboxfailed, yastafflogininvalid] the
		// final status is "staff login invalid".
		for (int i = 0; i < errors.length(); i++) {
			String key = errors.getString(i);
			if (jsonErrors.containsKey(key)) {
				status = jsonErrors.get(key);
			}
		}
	}
}
