package com.yandex.auth.reg.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account the server created: login, uid and the x-token for it.
 */
public class SubmitResponse extends BaseResponse {
    public String login;
    public String uid;
    public String xToken;

    @Override
    protected void parseBody(JSONObject json) throws JSONException {
        login = json.getString("login");
        uid = json.getString("uid");
        xToken = json.getString("x_token");
    }
}
