package com.yandex.auth.accountops;

import com.android.volley.VolleyError;
import com.yandex.auth.base.request.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A registrator reply kept as JSON. The status is the reply's own "status" ("ok" when it names
 * none); an HTTP error with a JSON body gives "error", a failed transport the status applyError
 * finds ("network", "ssl_pinning", "parse", "server").
 */
public class RegistratorResponse extends ApiResponse {
    public JSONObject json;

    @Override
    public void parseBody(JSONObject json) throws JSONException {
        this.json = json;
        this.status = json.optString("status", "ok");
    }

    @Override
    public void parseErrorBody(int statusCode, String body) throws JSONException {
        this.json = new JSONObject(body);
        this.status = "error";
    }

    public static RegistratorResponse fromException(Exception e) {
        RegistratorResponse response = new RegistratorResponse();
        Throwable cause = e;
        while (cause != null && !(cause instanceof VolleyError)) {
            cause = cause.getCause();
        }
        response.applyError((VolleyError) cause);
        return response;
    }
}
