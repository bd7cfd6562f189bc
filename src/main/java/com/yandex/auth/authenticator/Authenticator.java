/*
 * Android account authenticator for the "com.yandex" account type. addAccount, updateCredentials
 * and confirmCredentials each return a KEY_INTENT bundle that opens AuthenticatorActivity with an
 * action, the authenticator response, an optional account name and the caller's config. Tokens
 * come from OAuthAccountBundle, using the config carried in the options. When the options hold no
 * config, the one the library was started with, from AppStartup, is used. editProperties is
 * unsupported, and hasFeatures answers false.
 */
package com.yandex.auth.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.authenticator.oauth.OAuthAccountBundle;

/**
 * The library's Android account authenticator: adding an account and re-entering a password open
 * the library's login screen, and tokens come from the library's own x-token exchange.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    private static final String ACCOUNT_TYPE = "com.yandex";
    private static final String OLD_ACCOUNT_TYPE = "com.yandex.old";

    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    public static String getCurrentAccountTypeInSystem() {
        return ACCOUNT_TYPE;
    }

    public static String getOldAccountTypeInSystem() {
        return OLD_ACCOUNT_TYPE;
    }

    /**
     * Tokens are issued per client, so the client id of the config names the token type.
     */
    public static String getAuthTokenType(Account account, AmConfig config) {
        // The token type depends only on the config, so different clients get separate token types
        // for the same account.
        return config.getClientId();
    }

    /**
     * The config travels with the request, so the token is fetched for the caller's clients and
     * hosts.
     */
    public static Bundle getAuthTokenOptions(Account account, AmConfig config) {
        // These options are the serialized config, which configFrom reads back when the token is
        // requested.
        return ConfigBuilder.toBundle(config);
    }

    /**
     * Static entry point that lets callers in this process choose notifyAuthFailure; the
     * system-facing override passes false.
     */
    public static Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                                      String authTokenType, Bundle options, boolean notifyAuthFailure) {
        final AmConfig config = configFrom(options);
        // An optional receiver for identifiers, passed on to OAuthAccountBundle; it is null when
        // options are absent or lack the key.
        final ResultReceiver receiver =
                options != null ? (ResultReceiver) options.getParcelable("identifiers_receiver") : null;
        // account must not be null, since only its name is passed on.
        return OAuthAccountBundle.getAuthBundle(config, account.name, response, receiver, notifyAuthFailure);
    }

    /**
     * Options without a config (a call through the system AccountManager from another app) use
     * the config the library was started with.
     */
    private static AmConfig configFrom(Bundle options) {
        final AmConfig config = ConfigBuilder.configFromBundle(options);
        // Here a config from the options takes precedence over the start-up one.
        return config != null ? config : AppStartup.getConfig().amConfig;
    }

    private Bundle intentBundle(AccountAuthenticatorResponse response, String action, String accountName,
                                Bundle options) {
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setAction(action);
        // The response travels with the intent, so the screen can later report its result back to
        // AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        if (accountName != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        }
        // The config goes with the intent, so the login screen works with the caller's clients and
        // hosts.
        ConfigBuilder.putToIntent(configFrom(options), intent);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // The intent depends only on the options; the requested account type, token type and
        // features do not change it.
        return intentBundle(response, "com.yandex.intent.ADD_ACCOUNT", null, options);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        return getAuthToken(response, account, authTokenType, options, false);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        // Updating and confirming credentials open the same re-login screen for the named account.
        return intentBundle(response, "com.yandex.auth.intent.RELOGIN", account.name, options);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return intentBundle(response, "com.yandex.auth.intent.RELOGIN", account.name, options);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No label is given for any token type.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // false for every feature list, so an AccountManager lookup that requires features matches
        // no account of this type.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
