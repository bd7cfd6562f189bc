/*
 * Reports the form valid only when its one field, code, has reached the filled state (1) in the
 * base class's field states; prefs go unused.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public final class CodeValidation extends Validation {
    public CodeValidation(StateListener listener) {
        super(listener);
    }

    private static final String[] fields = { "code" };
    
    @Override
    public List<String> getFields() {
        return Arrays.asList(fields);
    }
    
    @Override
    public boolean isValid(SharedPreferences prefs) {
        return isFilled("code");
    }
}
