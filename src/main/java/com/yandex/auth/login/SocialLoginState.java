/*
 * Keeps a social login flow in a fragment and relays its callbacks to the target fragment, or to a
 * no-op listener when none is set. The SocialAuthFlow is built lazily on the first
 * getSocialManager call and then receives this fragment's activity results. The inProgress flag is
 * set when auth starts and cleared on cancel, login, error or a returned intent, and each change
 * is followed by a refresh notice to the target.
 */
package com.yandex.auth.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.yandex.auth.base.BaseTargetFragment;
import com.yandex.auth.social.SocialAuthFlow;
import com.yandex.auth.util.AccountUtils;

public class SocialLoginState extends BaseTargetFragment implements
        SocialAuthFlow.ActivityHost, SocialAuthFlow.FlowCallbacks {
    /**
     * Starts as AuthState.IDLE; none of the methods shown here change it.
     */
    int state;
    boolean inProgress;
    private SocialAuthFlow.FlowCallbacks fallbackListener;
    private SocialAuthFlow socialManager;

    public SocialLoginState() {
        this.state = AuthState.IDLE;
        this.fallbackListener = new NoOpSocialAuthListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity results that arrive before the flow exists are ignored.
        if (this.socialManager != null)
            this.socialManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void cleanup() {
    }

    public final SocialAuthFlow getSocialManager() {
        if (this.socialManager == null) {
            Fragment fragment = getTargetFragment();
            // Built once and reused, so the account data comes from whichever target fragment is
            // set at the first call.
            this.socialManager = new SocialAuthFlow(this, AccountUtils.fromFragment(fragment), this);
        }
        return this.socialManager;
    }

    @Override
    public final void onAuthStarted() {
        this.inProgress = true;
        getActiveListener().onAuthStarted();
        notifyTargetRefresh();
    }

    @Override
    public final void onAuthCancelled() {
        resetProgress();
        getActiveListener().onAuthCancelled();
    }

    @Override
    public final void onLoggedIn(AuthToken token, String displayName,
            String credentials) {
        // Unlike cancel and error, the listener runs before progress is reset, so it still sees
        // inProgress as true.
        getActiveListener().onLoggedIn(token, displayName, credentials);
        resetProgress();
    }

    @Override
    public final void onError(String error, com.android.volley.VolleyError errorDescription) {
        resetProgress();
        getActiveListener().onError(error, errorDescription);
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final Context getContext() {
        return getActivity();
    }

    @Override
    public final void handleIntent(Intent intent) {
        resetProgress();
        // Returns the flow's intent as RESULT_OK and closes the host activity.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void resetProgress() {
        this.inProgress = false;
        notifyTargetRefresh();
    }

    // Callbacks go to the target fragment when there is one
    private SocialAuthFlow.FlowCallbacks getActiveListener() {
        Fragment targetFragment = getTargetFragment();
        // The target fragment must implement FlowCallbacks, or this cast throws
        // ClassCastException.
        return targetFragment != null ? (SocialAuthFlow.FlowCallbacks) targetFragment
                : this.fallbackListener;
    }

    /**
     * Plain int constants 1 to 4; values() returns a copy so callers cannot alter the shared
     * array.
     */
    static final class AuthState {
        public static final int IDLE = 1;
        public static final int STARTED = 2;
        public static final int FINISHED = 3;
        public static final int ERROR = 4;
        private static final int[] ALL_STATES = { 1, 2, 3, 4 };

        public static int[] values() {
            return ALL_STATES.clone();
        }

        protected AuthState() {
        }
    }
}
