/*
 * Parses the JSON reply of the external login endpoints into token, uid, email and a status
 * string. On success the status is ok. On failure it is the server's phrase, suffixed with the
 * trace reason when that reason is one of the retryable errors. getErrorResources maps these
 * status strings to user-facing string resources.
 */
package com.yandex.auth.external.requests;

import com.yandex.auth.R;
import com.yandex.auth.authenticator.request.AuthenticatorResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExternalAuthResponse extends AuthenticatorResponse {
    public String email;
    /**
     * Static set filled by the constructor; adding again on each construction leaves the same two
     * entries.
     */
    private static Set<String> retryableErrors = new HashSet<>();

    public ExternalAuthResponse() {
        retryableErrors.add("rate control error");
        retryableErrors.add("connect error");
    }

    @Override
    public final void parseResponse(JSONObject response) throws JSONException {
        JSONObject statusObject = response.getJSONObject("status");
        int statusCode = statusObject.getInt("status");
        // Status code 1 means success; any other code takes the error branch.
        if(statusCode == 1) {
            this.token = response.getString("xtoken");
            this.userId = String.valueOf(response.getLong("uid"));
            this.status = "ok";
            // Email falls back to the uid string when the reply has no email.
            this.email = response.optString("email", this.userId);
        } else {
            this.status = String.valueOf(statusObject.getString("phrase"));
            // trace holds a JSON object encoded as a string. optString gives an empty string when
            // it is missing, which the length check skips, while malformed text makes the
            // JSONObject constructor throw JSONException.
            String traceString = statusObject.optString("trace");
            if(traceString != null && traceString.length() > 0) {
                JSONObject trace = new JSONObject(traceString);
                String reason = trace.optString("reason");
                if(reason != null && retryableErrors.contains(reason)) {
                    // For example, phrase rpop login-pass check fail with reason connect error
                    // becomes rpop login-pass check fail+connect error, which is a key in
                    // getErrorResources.
                    StringBuilder newStatus = (new StringBuilder(this.status)).append("+");
                    this.status = newStatus.append(reason).toString();
                }
            }
        }

    }

    @Override
    public final void onError(int error, String description) {
        // Replaces the status with network only when isKnown() reports false, so a recognized
        // status is kept.
        if(!this.isKnown()) {
            this.status = "network";
        }

    }

    /**
     * Builds a new map on each call; a status not listed here, such as ok or network, gets null
     * from a lookup.
     */
    public static final Map<String, Integer> getErrorResources() {
        Map<String, Integer> resources = new HashMap<>();
        resources.put("rpop login-pass check fail", Integer.valueOf(R.string.login_incorrect_password));
        resources.put("rpop login-pass check fail+rate control error", Integer.valueOf(R.string.am_error_service_unavailable));
        resources.put("rpop login-pass check fail+connect error", Integer.valueOf(R.string.am_error_service_unavailable));
        resources.put("passport user get or create fail", Integer.valueOf(R.string.am_error_try_again));
        resources.put("meta init mailbox fail", Integer.valueOf(R.string.am_error_try_again));
        resources.put("blackbox get mdb/suid/login fail", Integer.valueOf(R.string.am_error_try_again));
        resources.put("rpop create fail", Integer.valueOf(R.string.am_error_try_again));
        resources.put("rpop list fail", Integer.valueOf(R.string.am_error_try_again));
        resources.put("rpop find existing item fail", Integer.valueOf(R.string.am_error_try_again));
        resources.put("rpop edit fail", Integer.valueOf(R.string.am_error_try_again));
        return resources;
    }

}
