/*
 * Posts a session id and host with client credentials from the AppStartup config holder and turns
 * the JSON reply into a LoginInfo. The reply needs an oauth object with access_token and
 * token_type and a display_name object with name; uid and the social provider are optional. A
 * missing required key makes parseJson throw JSONException.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.yandex.auth.AmConfig;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.accountops.JsonPostRequest;
import com.yandex.auth.config.ConfigHolder;
import com.yandex.auth.login.AuthToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionLoginRequest extends JsonPostRequest<LoginInfo> {

	private final String sessionId;
	private final String host;
	private final AmConfig config;

	public SessionLoginRequest(String url, AmConfig config,
			String sessionId, String host, Listener listener,
			ErrorListener errorListener) {
		super(Method.POST, url, listener, errorListener);
		this.config = config;
		this.sessionId = sessionId;
		this.host = host;
	}

	@Override
	protected final Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		// Like the other config-based requests, the credentials are read when the body is built.
		ConfigHolder holder = AppStartup.getConfig(config);
		params.put("sessionid", sessionId);
		params.put("host", host);

		params.put("client_id", holder.credentials.clientId);
		params.put("client_secret", holder.credentials.clientSecret);
		return params;
	}

	@Override
	public final Response<LoginInfo> parseJson(JSONObject json) throws JSONException {
		JSONObject object = json.getJSONObject("oauth");
		String accessToken = object.getString("access_token");
		String tokenType = object.getString("token_type");
		// uid is null when the oauth object has no uid key.
		String uid = object.has("uid") ? object.getString("uid") : null;

		// The expiry is fixed at 0, since parseJson reads no expiry from the reply.
		AuthToken token = new AuthToken(accessToken, 0L, tokenType, uid);
		// userId is set to the config's client id, not to the uid from the reply.
		token.userId = config.getClientId();

		JSONObject nameObject = json.getJSONObject("display_name");
		String displayName = nameObject.getString("name");

		// With no social object the provider is null; with a social object that lacks provider,
		// optString yields an empty string.
		JSONObject socialObject = nameObject.has("social") ? nameObject.getJSONObject("social") : null;
		String socialProvider = socialObject != null ? socialObject.optString("provider") : null;

		// The LoginInfo is returned as a success with no cache entry.
		return Response.success(new LoginInfo(token, socialProvider, displayName), null);
	}
}
