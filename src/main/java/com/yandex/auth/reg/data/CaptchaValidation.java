package com.yandex.auth.reg.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the typed captcha answer was right.
 */
public class CaptchaValidation extends BaseResponse {
    public boolean valid;

    @Override
    protected void parseBody(JSONObject json) throws JSONException {
        valid = json.optBoolean("valid");
    }
}
