/*
 * Activity that binds a social profile to an existing account. onCreate reads the provider code
 * and account name from the intent, asks the account manager for that account's token, and on
 * success starts SocialAuthFlow with it; the activity is both the flow's host and its callbacks.
 * Login or finish ends it with RESULT_OK, cancel or error with RESULT_CANCELED, and results of
 * activities the flow launches come back through onActivityResult.
 */
package com.yandex.auth;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.yandex.auth.base.AmActivity;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.social.SocialAuthFlow;

/**
 * Binds a social network profile to an account (action com.yandex.intent.BIND_SOCIAL_ACCOUNT with
 * the provider code and the account name): gets the account's token, then runs the social flow in
 * bind mode. Ends with RESULT_OK once the binding is done, RESULT_CANCELED otherwise.
 */
public class SocialBindActivity extends AmActivity implements SocialAuthFlow.ActivityHost,
        SocialAuthFlow.FlowCallbacks {
    private SocialAuthFlow flow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on every creation, including after recreation, so onActivityResult always has a
        // flow to pass results to.
        flow = new SocialAuthFlow(this, config, this);
        // as the sign-in screen does: the app's own provider sign-in (SocialAuthenticationBundle) is offered
        registerSyncCommands();
        if (savedInstanceState != null) {
            // On recreation the token request and flow start are not repeated.
            return;
        }
        final String providerCode = getIntent().getStringExtra("com.yandex.auth.EXTRA_AUTHENTICATION_CODE");
        String accountName = getIntent().getStringExtra("com.yandex.auth.EXTRA_ACCOUNT_NAME");
        YandexAccountManagerContract manager = YandexAccountManager.from(this, config);
        // No name in the intent skips the lookup and leads to cancellation below.
        YandexAccount account = accountName != null ? manager.getAccount(accountName) : null;
        if (providerCode == null || account == null) {
            finishWith(Activity.RESULT_CANCELED);
            return;
        }
        manager.getAuthToken(account, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                String token = null;
                // Any failure of the future, such as cancellation or an account-manager error,
                // leaves token null and is reported as an error.
                try {
                    token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                } catch (Exception ignored) {
                }
                // The callback may arrive after the user has left; a finishing activity must not
                // start the flow or show a toast.
                if (isFinishing()) {
                    return;
                }
                if (token == null) {
                    onError(getString(R.string.am_error_try_again), null);
                } else {
                    flow.start(providerCode, token, 1);
                }
            }
        }, config);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flow.onActivityResult(requestCode, resultCode, data);
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void handleIntent(Intent intent) {
        // The intent the flow produced is handed back to the caller as the OK result.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onAuthStarted() {
    }

    @Override
    public void onFinish() {
        finishWith(Activity.RESULT_OK);
    }

    @Override
    public void onAuthCancelled() {
        finishWith(Activity.RESULT_CANCELED);
    }

    @Override
    public void onError(String title, VolleyError errorInfo) {
        // a network error comes with no title
        Toast.makeText(this, title != null ? title : getString(R.string.am_error_try_again), Toast.LENGTH_LONG).show();
        finishWith(Activity.RESULT_CANCELED);
    }

    @Override
    public void onLoggedIn(AuthToken authToken, String username, String loginType) {
        finishWith(Activity.RESULT_OK);
    }
}
