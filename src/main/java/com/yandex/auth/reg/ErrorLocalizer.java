/*
 * Fills in user-facing messages on registration errors. localize picks a lookup table by error
 * type, and applyLocalization applies the resource id found there, treating 0 and -1 as special
 * values. getErrorMessage maps transport-level ErrorType values straight to a string.
 */
package com.yandex.auth.reg;

import android.content.res.Resources;

import com.yandex.auth.reg.data.ErrorType;
import com.yandex.auth.reg.data.FieldError;
import com.yandex.auth.util.AndroidUtils;

public class ErrorLocalizer {
    static {
        AndroidUtils.initLogTag(ErrorLocalizer.class);
    }

    private final Resources resources;

    public ErrorLocalizer(Resources resources) {
        this.resources = resources;
    }

    /**
     * Превращает произвольную {@code FieldError} в localizedError
     */
    public final void localize(FieldError error) {
        // Type 2 errors are looked up by code alone in ServerCodeErrorMessages, and every other
        // type by the (field, code) pair in FieldErrorMessages.
        switch (error.getType()) {
            case 2:
                applyLocalization(error, new ServerCodeErrorMessages(), error.code);
                break;
            default:
                applyLocalization(error, new FieldErrorMessages(), new FieldErrorKey(error.field, error.code));
        }
    }

    /**
     * Превращает произвольную {@code FieldError} в localizedError
     */
    private <T> void applyLocalization(FieldError error, LocalizedErrorMap<T> map, T key) {
        // A key missing from the table leaves the error untouched.
        if (map.messages.containsKey(key)) {
            final int messageId = map.messages.get(key);
            switch (messageId) {
                // 0 clears title and message, and -1 also marks the error suppressed; e.g. server
                // code phone_number.empty maps to -1.
                case 0:
                    error.title = null;
                    error.message = null;
                    break;
                case -1:
                    error.title = null;
                    error.message = null;
                    error.suppressed = true;
                    break;
                default:
                    // Any other value is a string resource id; only message is replaced, and title
                    // keeps whatever it had.
                    error.message = resources.getString(messageId);
            }
        } else {
            new StringBuilder("Can't localize error: ").append(error);
        }
    }

    public static String getErrorMessage(Resources resources, ErrorType type) {
        String error;
        switch (type) {
            case NETWORK_ERROR:
                error = resources.getString(LocalizedErrorMap.networkErrorRes);
                break;
            case SSL_ERROR:
                error = resources.getString(LocalizedErrorMap.sslErrorRes);
                break;
            case PARSE_ERROR:
                error = resources.getString(LocalizedErrorMap.parseErrorRes);
                break;
            // Every other ErrorType falls back to the generic unknown-error string.
            default:
                error = resources.getString(LocalizedErrorMap.unknownErrorRes);
        }
        return error;
    }
}
