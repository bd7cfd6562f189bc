/*
 * Adds the captcha page URL and image, set when a password login is answered with a captcha.
 */
package com.yandex.auth.authenticator.password;

import android.graphics.Bitmap;

import com.yandex.auth.authenticator.LoginAuthResult;

public final class PasswordAuthResult extends LoginAuthResult {
    public String captchaUrl;
    public Bitmap captchaImage;
}
