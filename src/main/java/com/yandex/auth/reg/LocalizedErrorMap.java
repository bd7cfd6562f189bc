/*
 * Base for error lookup tables: it wraps a map from key to string resource id and names the
 * fallback strings used by ErrorLocalizer.getErrorMessage and ServerCodeErrorMessages.
 */
package com.yandex.auth.reg;

import com.yandex.auth.R;

import java.util.Map;

public abstract class LocalizedErrorMap<T> {
    public static final int networkErrorRes = R.string.reg_error_network;
    public static final int sslErrorRes = R.string.login_ssl_error;
    public static final int parseErrorRes = R.string.reg_error_parse;
    public static final int unknownErrorRes = R.string.reg_error_unknown;

    final Map<T, Integer> messages;

    public LocalizedErrorMap(Map<T, Integer> messages) {
        this.messages = messages;
    }
}
