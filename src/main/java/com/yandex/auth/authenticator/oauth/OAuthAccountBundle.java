/*
 * Answers a token request for one stored account. Unless told to skip it, it returns the cached
 * session token. Otherwise it sends the record's stored password value through
 * OAuthAuthenticator.authenticate and saves the new token. An "expired token" reply becomes a
 * bundle holding a relogin intent, and other failures become an account bundle built from the
 * result.
 */
package com.yandex.auth.authenticator.oauth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.R;
import com.yandex.auth.analytics.AnalyticsData;
import com.yandex.auth.analytics.AnalyticsInfo;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.accountops.AccountStorage;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ContextHolder;

public class OAuthAccountBundle {
    static {
        AndroidUtils.registerClass(OAuthAccountBundle.class);
    }

    /**
     * notifyAuthFailure true skips the cached session and forces a network exchange. response is
     * used only inside the relogin intent, and resultReceiver only to fetch analytics data.
     */
    public static Bundle getAuthBundle(final AmConfig config, String accountName,
                                       AccountAuthenticatorResponse response, ResultReceiver resultReceiver,
                                       boolean notifyAuthFailure) {
        Context context = ContextHolder.getContext();
        final AccountStorage storage = AccountManagerFactory.create(context, config);
        AccountRecord record = storage.getAccountRecord(accountName);
        AmTypes.Service service = AccountUtils.getServiceForAccount(record.name, config.getAccountType());
        AuthToken token = notifyAuthFailure ? null : storage.getSession(record.name, config.getClientId(service));

        if (token != null) {
            return toBundle(record, token);
        } else if (!AndroidUtils.isNetworkAvailable(context)) {
            //Нет сети - возвращаем соответствующую ошибку
            return AuthHelper.createErrorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, context.getString(R.string.error_network));
        }

        // Runs only when the device id or uuid is missing and a receiver was given. If fetching
        // fails, the config is marked compatible, the error is reported, and authentication still
        // goes ahead.
        if (!(config.config.mDeviceId != null && config.config.mUuid != null) && resultReceiver != null) {
            try {
                AnalyticsData data = AuthHelper.fetchAnalyticsData(resultReceiver);
                config.setDeviceId(data.deviceId);
                config.setUuid(data.uuid);
            } catch (Exception e) {
                e.toString();
                config.compatible = true;
                AnalyticsReporter.reportError(config, e);
            }
        }

        // Pushes the config, including any ids just set, into the shared analytics info before the
        // request is sent.
        AnalyticsInfo.getInstance().applyConfig(config);
        AuthResult result = new OAuthAuthenticator(config, service).authenticate(record.getPassword());
        Bundle bundle;
        if (result.isSuccess()) {
            token = result.token;
            // Only a successful exchange updates the stored session; both failure branches leave
            // it untouched.
            storage.setSession(record.name, token);
            bundle = toBundle(record, token);

        } else if ("expired token".equals(result.status)) {
            // Instead of a token, the caller gets an intent for AuthenticatorActivity carrying the
            // account name and the original response, so the user can log in again.
            bundle = new Bundle();
            Intent intent = new Intent(context, AuthenticatorActivity.class);
            intent.setAction("com.yandex.auth.intent.RELOGIN");
            intent.putExtra("authAccount", record.name);
            intent.putExtra("accountAuthenticatorResponse", response);
            bundle.putParcelable("intent", intent);
        } else {
            bundle = AuthHelper.buildAccountBundle(result);
        }
        return bundle;
    }

    /**
     * The bundle holds the account name, the account type currently in the system and the token's
     * login.
     */
    private static Bundle toBundle(Account account, AuthToken token) {
        return AuthHelper.createAuthBundle(account.name, Authenticator.getCurrentAccountTypeInSystem(), token.login);
    }
}
