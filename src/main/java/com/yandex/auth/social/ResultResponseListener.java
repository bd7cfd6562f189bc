package com.yandex.auth.social;

import com.a.a.r;
import com.yandex.auth.authenticator.request.SessionLoginResult;

/**
 * Handles the session login started for request code 1. The response must be a SessionLoginResult,
 * or the cast throws.
 */
final class ResultResponseListener implements r.b_2 {
    private SocialAuthFlow flow;
    
    ResultResponseListener(SocialAuthFlow flow) {
        this.flow = flow;
    }


    @Override
    public final void onResponse(Object response) {
        SessionLoginResult result = (SessionLoginResult) response;
        flow.notifyLogin(result.login, result.authToken, result.domain);
    }
}
