package com.yandex.auth.social;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Errors from the bind request are not forwarded to the flow callbacks.
 */
final class LogErrorListener implements Response.ErrorListener {
    @Override
    public final void onErrorResponse(VolleyError error) {
        error.toString();
    }
}
