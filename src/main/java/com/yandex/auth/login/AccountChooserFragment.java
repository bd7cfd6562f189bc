/*
 * Drives account selection on top of a shared AccountChooserState presenter. When the presenter
 * reports LOADED, reload either lets a subclass show the account list, starts the add-account
 * flow, or requests a token right away, depending on config and the number of accounts.
 * requestAuthToken stores the account-manager future on the state and notifies it, so reload runs
 * again for the REQUESTING and then the RESULT step. The RESULT bundle either finishes the
 * activity with name, type and token, launches the authenticator's own intent under request code
 * 2, or shows an error. onActivityResult takes accounts coming back from request code 1 (add
 * account) or 2 and requests their tokens.
 */
package com.yandex.auth.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.R;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.base.PresenterFragment;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.AuthCodes;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Picks or adds an account, then fetches its auth token through the presenter and returns it as
 * the activity result. Subclasses render the account list and show it.
 */
public abstract class AccountChooserFragment extends PresenterFragment<AccountChooserState> implements View.OnClickListener {

    protected static final String LOG_TAG = AndroidUtils.logTag(AccountChooserFragment.class);

    /**
     * True only until the first LOADED reload after a fresh creation, so the automatic skip
     * decisions in reload run once and are not repeated after the fragment is restored from saved
     * state.
     */
    protected boolean isFirstCreate;

    @Override
    public Class<AccountChooserState> getPresenterClass() {
        return AccountChooserState.class;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.amAddButton).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before loadAccounts so the first LOADED reload sees it; a restored instance has
        // saved state, gets false, and keeps showing the chooser instead of re-running the skip
        // logic.
        isFirstCreate = savedInstanceState == null;
        presenter.loadAccounts();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.amAddButton) {
            startAddAccount();
        }
    }

    /**
     * Each presenter step maps to a screen state: LOADED shows the list and makes the one-time
     * skip decision, REQUESTING shows progress, and RESULT consumes the token future.
     */
    @Override
    public final void reload() {
        final AccountChooserState state = presenter;

        if (state.state == AccountChooserState.Step.LOADED) {
            showAccountList();

            if (isFirstCreate) {
                isFirstCreate = false;

                final List<YandexAccount> accounts = state.accounts;

                // Example: with mSkipSingleAccount set and exactly one account, that account's
                // token is requested at once and chooseAccounts is not called; with two accounts
                // the chooser is shown.
                final boolean shouldSkipChooser;
                // mSkipAccountList is checked first, so the add-account flow starts even when
                // accounts exist.
                if (getConfig().config.mSkipAccountList) {
                    startAddAccount();
                    shouldSkipChooser = true;
                } else if (accounts.isEmpty()) {
                    startAddAccount();
                    shouldSkipChooser = true;
                } else if (accounts.size() == 1 && getConfig().config.mSkipSingleAccount) {
                    requestAuthToken(accounts.get(0));
                    shouldSkipChooser = true;
                } else {
                    shouldSkipChooser = false;
                }

                if (!shouldSkipChooser) {
                    chooseAccounts(accounts);
                }
            }

            hideProgress();
        } else if (state.state == AccountChooserState.Step.REQUESTING) {
            showProgress();
        } else if (state.state == AccountChooserState.Step.RESULT) {
            hideProgress();

            // getResult blocks if the future is not yet done; the three catch blocks cover its
            // checked failures.
            AccountManagerFuture<Bundle> future = state.accountFuture;
            try {
                Bundle bundle = future.getResult();
                // Keys are tested in order: a token first, then an intent the user must complete,
                // then an error code; a bundle with none of them leaves the screen as it is.
                if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    final String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    final String type = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
                    final Account account = new Account(name, type);
                    final String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    new StringBuilder("Token fetched for account ").append(account);

                    final Intent intent = new Intent();
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);

                    final Activity activity = getActivity();
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                } else if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                    Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                    ConfigBuilder.putToIntent(getConfig(), intent);
                    // Request code 2 sends the outcome to onActivityResult, which requests the
                    // token again for the account returned; the config is attached to the intent
                    // first.
                    startActivityForResult(intent, 2);
                } else if (bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
                    final int errorCode = bundle.getInt(AccountManager.KEY_ERROR_CODE);
                    final String errorMessage = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
                    final String res = String.format(Locale.US, "Android Account Manager error: %s (%d)", errorMessage, errorCode);

                    AuthHelper.showMessageOnUiThread(this.getActivity(), res);

                    // After an error the list is shown again so another account can be picked.
                    showAccountList();
                }
            } catch (OperationCanceledException e) {
                AuthHelper.showMessageOnUiThread(getActivity(), getString(R.string.reg_error_unknown));
            } catch (IOException e) {
                AuthHelper.showMessageOnUiThread(getActivity(), getString(R.string.reg_error_network));
            } catch (AuthenticatorException e) {
                String message = AuthCodes.localize(AndroidUtils.stackTraceOf(e));
                AuthHelper.showMessageOnUiThread(getActivity(), message);
                // Only an authenticator failure resets the presenter and reloads the accounts;
                // cancellation and network errors just show a message.
                presenter.resetState();
                presenter.loadAccounts();
            }
        }
    }

    protected abstract void showAccountList();

    protected abstract boolean chooseAccounts(final List<YandexAccount> accounts);

    /**
     * Request code 1 routes the add-account outcome to the first case of onActivityResult.
     */
    private void startAddAccount() {
        final AccountChooserState state = presenter;
        state.getAccountManager().addAccountFromFragment(state.getTargetFragment(),
                1,
                AccountUtils.getAuthOptions(state.getTargetFragment()));
    }

    /**
     * The step is set to REQUESTING before the request starts and the state is notified after the
     * future is stored, so reload shows progress; the state object itself is passed as the
     * future's callback. Analytics are skipped for a null account, but the null account is still
     * passed on.
     */
    protected final void requestAuthToken(final Account account) {
        final AccountChooserState state = this.presenter;
        state.state = AccountChooserState.Step.REQUESTING;
        if (account != null) {
            AnalyticsReporter.report(account);
        }
        state.selectedAccount = account;
        state.accountFuture = state.getAccountManager().getAuthToken(
                account,
                state,
                AccountUtils.getAuthOptions(state.getTargetFragment()));
        state.notifyChanged();
    }

    /**
     * For code 1, a failed or empty result cancels the activity only when there is nothing to
     * choose from (no accounts) or list skipping is configured; otherwise the chooser stays
     * visible. A non-OK result for code 2 is ignored, and any other code throws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 1:
            if (resultCode == Activity.RESULT_OK && data != null) {
                onAccountBundle(data.getExtras());
            } else {
                final AccountChooserState state = presenter;
                final List<YandexAccount> accounts = state.accounts;
                final boolean shouldSkipChooser = getConfig().config.mSkipAccountList;
                if (accounts.isEmpty() || shouldSkipChooser) {
                    final Activity activity = getActivity();
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            }
            break;
        case 2:
            if (resultCode == Activity.RESULT_OK) {
                onAccountBundle(data.getExtras());
            }
            break;
        default:
            throw new IllegalArgumentException("requestCode = " + requestCode);
        }
    }

    /**
     * Builds an Account from the name and type extras and requests its token; extras must be
     * non-null.
     */
    private void onAccountBundle(Bundle extras) {
        final String name = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
        final String type = extras.getString(AccountManager.KEY_ACCOUNT_TYPE);
        requestAuthToken(new Account(name, type));
    }
}
