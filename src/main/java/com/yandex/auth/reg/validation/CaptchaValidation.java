/*
 * Reports the form valid only when its single captcha field is in the filled state (1) kept by the
 * base class; the preferences argument is ignored.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public final class CaptchaValidation extends Validation {
    public CaptchaValidation(StateListener listener) {
        super(listener);
    }

    private static final String[] fields = { "captcha" };
    
    @Override
    public List<String> getFields() {
        return Arrays.asList(fields);
    }
    
    @Override
    public boolean isValid(SharedPreferences prefs) {
        return isFilled("captcha");
    }
}
