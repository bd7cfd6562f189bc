package com.yandex.auth.reg.data;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A captcha key and its image; the image is fetched from image_url by the task.
 */
public class CaptchaResponse extends BaseResponse {
    public String key;
    public String imageUrl;
    public Bitmap image;

    @Override
    protected void parseBody(JSONObject json) throws JSONException {
        key = json.getString("key");
        imageUrl = json.getString("image_url");
    }
}
