/*
 * Ignores every social login callback; SocialLoginState uses it as the fallback receiver when
 * there is no target fragment, so callbacks need no null checks.
 */
package com.yandex.auth.login;

import com.yandex.auth.social.SocialAuthFlow;

final class NoOpSocialAuthListener implements SocialAuthFlow.FlowCallbacks {
    @Override
    public final void onAuthStarted() {
    }

    @Override
    public final void onAuthCancelled() {
    }

    @Override
    public final void onLoggedIn(AuthToken token, String authType, String userId) {
    }

    @Override
    public final void onError(String error, com.android.volley.VolleyError errorInfo) {
    }

    @Override
    public final void onFinish() {
    }
}
