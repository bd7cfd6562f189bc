package com.yandex.auth.social;

import com.android.volley.Response;
import com.yandex.auth.authenticator.request.LoginInfo;

/**
 * Handles the session login started for request code 1. The response must be a LoginInfo,
 * or the cast throws.
 */
final class ResultResponseListener implements Response.Listener {
    private SocialAuthFlow flow;
    
    ResultResponseListener(SocialAuthFlow flow) {
        this.flow = flow;
    }


    @Override
    public final void onResponse(Object response) {
        LoginInfo result = (LoginInfo) response;
        flow.notifyLogin(result.login, result.authToken, result.domain);
    }
}
