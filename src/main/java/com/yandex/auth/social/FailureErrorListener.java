package com.yandex.auth.social;

import com.a.a.r;
import com.a.a.w;

/**
 * Forwards network errors to the flow with a null title.
 */
final class FailureErrorListener implements r.a_2 {
    private SocialAuthFlow flow;
    
    FailureErrorListener(SocialAuthFlow flow) {
        this.flow = flow;
    }


    @Override
    public final void onErrorResponse(w error) {
        flow.notifyError((String) null, error);
    }
}
