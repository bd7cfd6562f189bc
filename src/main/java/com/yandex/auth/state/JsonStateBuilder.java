/*
 * Builds a JSON report that holds the accounts state under "Accounts", and renders it as text.
 */
package com.yandex.auth.state;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a debug report with the accounts state.
 */
public final class JsonStateBuilder {
    public JSONObject buildJsonObject(Context context, YandexAccountsStateProvider provider) {
        JSONObject json = new JSONObject();
        try {
            json.put("Accounts", provider.getState(context));
        } catch (JSONException | RuntimeException e) {
            try {
                json.put("AccountsError", String.valueOf(e));
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    public String buildJsonString(JSONObject json) {
        try {
            return json.toString(2);
        } catch (JSONException e) {
            // If indenting fails, the unindented form is returned instead.
            return json.toString();
        }
    }
}
