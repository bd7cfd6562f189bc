/*
 * Accepts any form: isValid always returns true, and getFields returns null, so the base
 * constructor builds its states from a null field list.
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import java.util.List;

public final class NoOpValidation extends Validation {
    public NoOpValidation(Validation.StateListener listener) {
        super(listener);
    }
    
    @Override
    public List<String> getFields() {
        return null;
    }
    
    @Override
    public boolean isValid(SharedPreferences prefs) {
        return true;
    }
}
