/*
 * Passes any Volley error it receives straight to the flow's error callback with a null title.
 */
package com.yandex.auth.social;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class FailureErrorListener implements Response.ErrorListener {
    private SocialAuthFlow flow;
    
    FailureErrorListener(SocialAuthFlow flow) {
        this.flow = flow;
    }


    @Override
    public final void onErrorResponse(VolleyError error) {
        flow.notifyError(null, error);
    }
}
