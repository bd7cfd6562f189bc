package com.yandex.auth.social;

import com.a.a.r;
import com.a.a.w;

/**
 * Errors from the bind request are not forwarded to the flow callbacks.
 */
final class LogErrorListener implements r.a_2 {
    @Override
    public final void onErrorResponse(w error) {
        error.toString();
    }
}
