/*
 * Static holder for the one Validation of the screen in front; BaseRegistrationFragment registers
 * it on create and resume, and status calls reach it only while one is registered.
 */
package com.yandex.auth.reg;

import android.content.SharedPreferences;

import com.yandex.auth.reg.validation.Validation;

/**
 * Field states of the registration screen being shown: status 0 unchecked, 1 valid, 2 error.
 */
final class FieldStatusTracker {
    private static Validation validation;

    private FieldStatusTracker() {
    }

    static void track(Validation current) {
        validation = current;
    }

    static void setStatus(String field, int status) {
        if (validation != null) {
            validation.setState(field, status);
        }
    }

    static void setStatus(String field, int status, String type, String message) {
        if (validation != null) {
            validation.updateState(field, status, message, type);
        }
    }

    /**
     * False when no validation is registered.
     */
    static boolean allValid(SharedPreferences prefs) {
        return validation != null && validation.isValid(prefs);
    }
}
