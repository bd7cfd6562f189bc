/*
 * Passes Volley callbacks for an external-auth request to the stored SocialAuthFlow. Responses
 * whose isOk is true go to onExternalResult, other responses go to onSocialResult, and errors
 * reported by Volley go to onError.
 */
package com.yandex.auth.accountops;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.yandex.auth.external.requests.ExternalAuthResponse;
import com.yandex.auth.social.SocialAuthFlow;

public final class SocialResponseListener implements Response.ErrorListener, Response.Listener<ExternalAuthResponse> {
    private SocialAuthFlow listener;

    public SocialResponseListener(SocialAuthFlow listener) {
        this.listener = listener;
    }

    @Override
    public final void onResponse(ExternalAuthResponse response) {
        if (response.isOk()) {
            SocialAuthFlow.onExternalResult(listener, response);
        }
        else {
            SocialAuthFlow.onSocialResult(listener, response);
        }
    }

    @Override
    public final void onErrorResponse(VolleyError errorInfo) {
        SocialAuthFlow.onError(listener, errorInfo);
    }
}
