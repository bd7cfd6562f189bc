/*
 * Base for social login screens: subclasses supply the layout and draw the provider list, which is
 * built from the presenter's social manager and the device's mobile country code and locale. After
 * the activity is created, unless a restore flow is running, an idle presenter is moved through
 * STARTED to ERROR and the screen refreshed. updateUi shows the providers only for the step that
 * SocialStateMap maps to case 1. Flow callbacks toggle progress, report errors as toasts and, on
 * login, hand the host activity an AccountRecord built from the token, email and profile URL.
 */
package com.yandex.auth.login;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.base.PresenterFragment;
import com.yandex.auth.external.ExternalAuthTask;
import com.yandex.auth.external.ExternalProviders;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.social.SocialAuthFlow;
import com.yandex.auth.util.ContextHolder;
import com.yandex.auth.util.RestoreLauncher;

import java.util.List;

public abstract class SocialLoginFragment extends PresenterFragment<SocialLoginState> implements SocialAuthFlow.FlowCallbacks {
    public abstract void showExternalAccounts(final List<ExternalAuthTask> accounts);

    public abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected List<ExternalAuthTask> getExternalAccounts() {
        final Configuration configuration = getResources().getConfiguration();
        return ExternalProviders.getSocialProviders(presenter.getSocialManager(), configuration.mcc, configuration.locale);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!RestoreLauncher.isRestoring(getActivity())) {

            final SocialLoginState p = presenter;

            // Only an IDLE presenter is advanced, so a presenter that already has a step keeps it
            // when the fragment is recreated; ContextHolder.init runs between the two assignments.
            if (p.state == SocialLoginState.AuthState.IDLE) {
                p.state = SocialLoginState.AuthState.STARTED;
                ContextHolder.init();
                p.state = SocialLoginState.AuthState.ERROR;
            }

            updateUi();
        }
    }

    @Override
    public final Class<SocialLoginState> getPresenterClass() {
        return SocialLoginState.class;
    }

    private void updateUi() {
        // While inProgress is set, STARTED is used whatever the stored step is. The index is the
        // step minus one, so the step must be between 1 and the number of states; other cases
        // change nothing.
        final int step = presenter.inProgress ? SocialLoginState.AuthState.STARTED : presenter.state;
        switch (SocialStateMap.stateOrdinals[step - 1]) {
        case 1: {
            showExternalAccounts(getExternalAccounts());
            break;
        }

        default:
            break;
        }
    }

    @Override
    public final void reload() {
        updateUi();
    }

    /**
     * Null when detached or hosted by another activity type, which onLoggedIn checks before use.
     */
    public final AuthenticatorActivity getAuthActivity() {
        final FragmentActivity activity = getActivity();
        return (activity instanceof AuthenticatorActivity) ? ((AuthenticatorActivity) activity) : null;
    }

    @Override
    public final void onAuthStarted() {
        showProgress();
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onAuthCancelled() {
        hideProgress();
    }

    @Override
    public final void onLoggedIn(final AuthToken token, final String email, final String profilesUrl) {
        hideProgress();

        final AuthenticatorActivity activity = getAuthActivity();

        if (activity != null) {
            // The record combines the email, the token's login and secret, the profile URL and the
            // config's affinity.
            activity.handleLoginSuccess(new AccountRecord(email, token.login, profilesUrl, token.tokenSecret, getConfig()
                    .getAffinity()));
        }
    }

    @Override
    public final void onError(String type, com.android.volley.VolleyError info) {
        hideProgress();
        // Only the error type string is shown; the VolleyError details are not displayed.
        Toast.makeText(getActivity(), type, Toast.LENGTH_LONG).show();
    }
}
