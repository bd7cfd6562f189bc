/*
 * Activity driven through native promise handles. It initializes the account library and lets the
 * user add, pick or re-authorize an account. getInstance either hands the live instance to the
 * promise at once, or starts the activity with the promise handle in an intent extra for onCreate
 * to resolve. selectAccount stores an account promise, and onActivityResult resolves it with an
 * account or with null. instance_ is shared static state: set in onCreate and cleared in onDestroy
 * only while it still points to that activity.
 */
package com.yandex.maps.auth.internal.tests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.yandex.auth.AccountListActivity;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.maps.auth.AccountFactory;
import com.yandex.maps.auth.Config;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.auth.Account;

import java.util.List;

public class AuthActivity extends Activity {
    /**
     * Last created instance, set in onCreate and cleared when it is destroyed, so later
     * getInstance calls reuse it only while it lives.
     */
    private static AuthActivity instance_ = null;
    /**
     * Native hooks: setAccountPromise receives the stored promise with an Account, or null on a
     * non-OK result; onActivityCreated receives a promise with this activity.
     */
    private static native void setAccountPromise(NativeObject promise, Account account);
    private static native void onActivityCreated(NativeObject promise, AuthActivity activity);

    /**
     * Read once when the class initializes and never refreshed, so it is the runtime's application
     * context as of that moment.
     */
    private static final Context context_ = com.yandex.runtime.Runtime.getApplicationContext();

    private AmConfig config_;
    private NativeObject accountPromise_;

    static native void setVoidPromise(NativeObject promise);

    private static final String ACTIVITY_PROMISE_EXTRA = "activity_promise";

    /**
     * A live instance answers the promise at once. Otherwise the activity is launched, and
     * FLAG_ACTIVITY_NEW_TASK is needed because context_ is not an activity. The value of release()
     * travels as a long extra, which onCreate reads back and wraps in a new NativeObject.
     */
    public static void getInstance(NativeObject activityPromise) {
        if (instance_ != null) {
            onActivityCreated(activityPromise, instance_);
            return;
        }

        Intent intent = new Intent(context_, AuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ACTIVITY_PROMISE_EXTRA, activityPromise.release());
        context_.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Set before the promise is resolved, so a getInstance call made from then on reuses this
        // activity instead of launching another.
        instance_ = this;
        // If the extra is absent, the wrapped handle is 0. A re-created activity keeps the launch
        // intent, whose handle was already resolved and released on first creation.
        if (savedInstanceState == null) {
            onActivityCreated(new NativeObject(intent.getLongExtra(ACTIVITY_PROMISE_EXTRA, 0)), instance_);
        }
    }

    @Override
    protected void onDestroy() {
        // Compares before clearing, so a newer instance that registered itself before this one was
        // destroyed stays registered.
        if (instance_ == this) {
            instance_ = null;
        }
        super.onDestroy();
    }

    private static final String CLIENT_ID = "2RqxSoWQtJrQDcGwhy2O+PTlSeFfY/39uez8HZ4kpKnrWEugv0L943dMjYnZFlIB";
    private static final String CLIENT_SECRET = "0EutQMUK1BkFO1H4dl7VgKRsR/SBXcx+DS4/bR2Ijho8bCX4Fuy0L8D/Kvk1z+Ld";
    private static final String X_CLIENT_ID = "ixnjS4SWsp6DD8fshySJ/ClWdh38gE/8EyyCvNaD+qEPmlANxFG2IvCpi9PDzl/E";
    private static final String X_CLIENT_SECRET = "iU22HYpAkbcAJLV6lf7Rn88TkDyl3p75/4+lBDT44hOpil36erxpPGmkTrRmttym";

    /**
     * Order matters: config_ must be built before enableIfNecessary and AccountFactory.initialize
     * receive it. Since AccountFactory ignores repeat initialize calls, running this twice
     * replaces config_ and the builder in Config, but the factory keeps the first config.
     */
    public void initializeAuthLibrary() {
        ConfigBuilder builder = ConfigBuilder.getProdBuilder(
            context_,
            false,
            AmTypes.Service.LOGIN);

        StartupClientIdentifierProviderImpl startupClientIdentifierProvider =
            new StartupClientIdentifierProviderImpl();

        AppAnalyticsTrackerImpl analyticsTracker =
            new AppAnalyticsTrackerImpl();

        builder.setClientId(CLIENT_ID)
            .setClientSecret(CLIENT_SECRET)
            .setXtokenClientId(X_CLIENT_ID)
            .setXtokenClientSecret(X_CLIENT_SECRET)
            .setAnalyticsTracker(analyticsTracker)
            .setIdentifierProvider(startupClientIdentifierProvider);

        Config.setBuilder(builder);

        config_ = builder.build();
        YandexAccountManager.enableIfNecessary(context_, config_);
        AccountFactory.initialize(context_, config_);

        Log.d("yandex.maps",
            "AccountFactory initialized. Version is " + AccountFactory.getVersion());
    }

    /**
     * Request codes for the two startActivityForResult calls; onActivityResult does not read
     * requestCode, so both results take the same path.
     */
    private static final int SELECT_ACCOUNT = 6168263;
    private static final int AUTHORIZE_AGAIN = 41076;

    /**
     * A non-null intent is launched as is, for re-authorization. Null opens the account list with
     * the add-account action and config_ attached, so initializeAuthLibrary must have run first.
     * Only the latest promise is kept in accountPromise_.
     */
    public void selectAccount(Intent intent, NativeObject accountPromise) {
        accountPromise_ = accountPromise;
        if (intent != null) {
            startActivityForResult(intent, AUTHORIZE_AGAIN);
        } else {
            Intent intentAddAccount =
                new Intent(context_, AccountListActivity.class);

            intentAddAccount.setAction("com.yandex.intent.ADD_ACCOUNT");
            intentAddAccount.addCategory("android.intent.category.DEFAULT");

            ConfigBuilder.putToIntent(config_, intentAddAccount);
            startActivityForResult(intentAddAccount, SELECT_ACCOUNT);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than OK, including a cancelled login, resolves the stored promise with
        // no account.
        if (resultCode != RESULT_OK) {
            setAccountPromise(accountPromise_, null);
            return;
        }

        YandexAccountManagerContract contract = YandexAccountManager.from(context_);

        // After an OK result, a null or empty list throws instead of resolving the promise.
        List<YandexAccount> accounts = contract.getAccounts();
        if (accounts == null || accounts.isEmpty()) {
            throw new RuntimeException("No accounts found");
        }

        Log.d("yandex.maps", "Account list:");
        for (final YandexAccount account : accounts) {
            Log.d("yandex.maps", "\t" + account.name);
        }

        // The first account in the manager's list is the one passed on; with accounts [a, b], a is
        // given to the promise whichever was picked.
        Log.d("yandex.maps", "Account selected: " + accounts.get(0).name);

        setAccountPromise(accountPromise_,
            AccountFactory.createAccount(accounts.get(0)));
    }

    /**
     * The promise is resolved only from the positive button's click handler, on the main thread.
     */
    public void expireToken(final NativeObject promise) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
            "Make your tokens expired (both OAuth and XToken)").setPositiveButton(
                "Done, my lord",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setVoidPromise(promise);
                    }
                });
        AlertDialog expireTokenDialog = builder.create();
        expireTokenDialog.show();
    }
}
