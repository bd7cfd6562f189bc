/*
 * Validates the short registration form: it passes only when login, password, password retype and
 * phone are all in the filled state (1). No names or security questions are checked, and prefs is
 * ignored.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public final class RegistrationValidation extends Validation {
    public RegistrationValidation(StateListener listener) {
        super(listener);
    }

    private static final String[] fields = { "login", "password", "passwordRetype", "phone" };
    
    @Override
    public List<String> getFields() {
        return Arrays.asList(fields);
    }
    
    @Override
    public boolean isValid(SharedPreferences prefs) {
        boolean loginFilled = isFilled("login");
        boolean passwordFilled = isFilled("password");
        boolean passwordRetypeFilled = isFilled("passwordRetype");
        boolean phoneFilled = isFilled("phone");

        return loginFilled && passwordFilled && passwordRetypeFilled && phoneFilled;
    }
}
