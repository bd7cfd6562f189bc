/*
 * Keeps phone_number from an OK body; a missing key leaves it null.
 */
package com.yandex.auth.reg.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The number as the server normalised it.
 */
public class PhoneValidationResponse extends BaseResponse {
    public String phoneNumber;

    @Override
    protected void parseBody(JSONObject json) throws JSONException {
        phoneNumber = json.optString("phone_number", null);
    }
}
