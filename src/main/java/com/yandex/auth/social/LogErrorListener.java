package com.yandex.auth.social;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Errors from the bind request are forwarded to the flow callbacks with a null title.
 */
final class LogErrorListener implements Response.ErrorListener {
    private SocialAuthFlow flow;

    LogErrorListener(SocialAuthFlow flow) {
        this.flow = flow;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        error.toString();
        flow.notifyError(null, error);
    }
}
