/*
 * Response for account info calls; BaseResponse.parse calls parseBody only on an OK status, and it
 * fills these fields from the JSON body.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account info the registrator returns for an x-token (uid, login, display name, avatar, flags).
 */
public class AccountResult extends BaseResponse {
    public String uid;
    public String login;
    public String displayName;
    public String avatarUrl;
    public boolean isStaff;
    public boolean isBetaTester;

    @Override
    protected void parseBody(JSONObject json) throws JSONException {
        // Absent string keys become null; absent flags become false.
        uid = json.optString("uid", null);
        login = json.optString("login", null);
        displayName = json.optString("display_name", null);
        avatarUrl = json.optString("avatar_url", null);
        isStaff = json.optBoolean("is_staff");
        isBetaTester = json.optBoolean("is_beta_tester");
    }
}
