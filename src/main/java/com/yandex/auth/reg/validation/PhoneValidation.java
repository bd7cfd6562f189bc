/*
 * Reports the form valid only when the phone field is in the filled state (1) kept by the base
 * class; the preferences argument is not consulted.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public final class PhoneValidation extends Validation {
    public PhoneValidation(StateListener listener) {
        super(listener);
    }

    private static final String[] fields = { "phone" };
    
    @Override
    public List<String> getFields() {
        return Arrays.asList(fields);
    }
    
    @Override
    public boolean isValid(SharedPreferences prefs) {
        return isFilled("phone");
    }
}
