package com.yandex.auth.reg.requests;

import com.yandex.auth.base.request.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A registrator reply: "status" and the "errors" codes, both in a
 * success body and in an error body.
 */
public class RegJsonResponse extends ApiResponse {
    public List<String> errors = new ArrayList<String>();

    @Override
    public void parseBody(JSONObject json) throws JSONException {
        status = json.optString("status", status);
        JSONArray codes = json.optJSONArray("errors");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            errors.add(codes.getString(i));
        }
    }

    @Override
    public void parseErrorBody(int statusCode, String body) throws JSONException {
        parseBody(new JSONObject(body));
    }
}
