/*
 * Keeps one process-wide sign-in state in static fields and runs sign-in through the account
 * manager's account list screen. initialize must run first: it configures the account manager,
 * stores the context that the constructor and every account manager call rely on, registers the
 * deletion receiver and restores the current account. requestAccount opens the sign-in screen
 * through a CallbackActivity. AuthResultHandler receives the result and notifies the listeners
 * that asked, then loadAccount fetches or refreshes the account before global listeners hear
 * onSignedIn. signOut clears the state and notifies global listeners; the deletion receiver and
 * failed account updates also call it.
 */
package ru.yandex.account.session;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.yandex.android.startup.identifier.StartupClientIdentifierCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDataCallback;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;
import com.yandex.auth.AccountListActivity;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.YandexAccountManagerContract;
import com.yandex.auth.exceptions.EmptyXTokenException;
import com.yandex.maps.auth.AccountFactory;
import com.yandex.maps.auth.Config;
import com.yandex.runtime.auth.Account;

import ru.yandex.account.ui.ActivityResultCallback;
import ru.yandex.account.ui.host.CallbackActivity;
import ru.yandex.common.stub.Checks;
import ru.yandex.common.stub.StubFactory;
import ru.yandex.common.stub.TaggedLogger;

import java.util.HashSet;
import java.util.concurrent.Future;

public class AccountSession {
    /**
     * Lets accountDeletionReceiver run on every broadcast with this action, which is where deleted
     * accounts are detected.
     */
    private static final IntentFilter accountsChangedFilter = new IntentFilter("com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED");
    private static final BroadcastReceiver accountDeletionReceiver = new ru.yandex.account.session.AccountDeletionReceiver();
    /**
     * Listeners notified of every sign-in, sign-out and cancellation, shared across all instances;
     * addListener puts instance listeners here too.
     */
    private static final HashSet<SessionListener> globalListeners = new HashSet<>();
    /**
     * Set by initialize and null before then, so the constructor's check and every account manager
     * call need initialize to have run.
     */
    static Context context;
    /**
     * Normalized name of the signed-in account, or null when signed out; isSignedIn looks only at
     * this field.
     */
    static String currentAccountName;
    static final TaggedLogger logger = TaggedLogger.forClass(AccountSession.class);
    private static String authToken;
    private static String currentUid;
    /**
     * Returned by StartupIdentifierData until setStartupIdentifiers replaces them.
     */
    private static String deviceId = "0";
    private static String uuid = "0";
    private final CallbackActivity activity;
    /**
     * Listeners added through addListener; each is also registered globally, and notifications
     * reach them from that global set.
     */
    private final HashSet<SessionListener> listeners = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while the sign-in screen is open, so later requestAccount calls join this request
     * instead of opening a second screen.
     */
    private AuthResultHandler pendingLogin = null;

    public interface SessionListener {
        void onSignInFailed();

        void onSignedIn(String accountName);

        void onSignedOut();
    }

    public static class NoOpSessionListener implements SessionListener {
        @Override
        public void onSignedIn(String accountName) {
        }

        @Override
        public void onSignedOut() {
        }

        @Override
        public void onSignInFailed() {
        }
    }

    /**
     * Identifier data that never reports an error; each getter reads the static uuid and deviceId
     * when it is called, not when the object is built.
     */
    private static class StartupIdentifierData implements StartupClientIdentifierData {
        @Override
        public String getUuid() {
            return uuid;
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public boolean hasError() {
            return false;
        }

        @Override
        public boolean isNetworkError() {
            return false;
        }

        @Override
        public int getErrorCode() {
            return 0;
        }

        @Override
        public String getErrorDescription() {
            return null;
        }
    }

    /**
     * Must run once before any other member is used. If the stored current account has no uid, the
     * session signs out and returns, leaving currentAccountName null.
     */
    public static void initialize(Context context, String clientId, String clientSecret) {
        ConfigBuilder builder = ConfigBuilder.getProdBuilder(context, false, AmTypes.Service.LOGIN);
        ProviderAdapter identifierProvider = new ProviderAdapter();
        builder.setTheme(AmTypes.Theme.LIGHT).setClientId(clientId).setClientSecret(clientSecret).setAnalyticsTracker(com.yandex.android.metrica.MetricaFactory.create(context)).setIdentifierProvider(identifierProvider);
        // Stored globally so that requestAccount can build a new config from this same builder.
        Config.setBuilder(builder);
        AmConfig amConfig = builder.build();
        YandexAccountManager.enableIfNecessary(context, amConfig);
        AccountFactory.initialize(context, amConfig);
        // Set before signOut can run below, because signOut needs the context to reach the account
        // manager.
        AccountSession.context = context;
        context.registerReceiver(accountDeletionReceiver, accountsChangedFilter);
        YandexAccount account = YandexAccountManager.from(context).getCurrentAccount();
        if (account != null) {
            // An account without a uid is treated as unusable: it is cleared as current, and
            // global listeners get onSignedOut.
            if (account.getUid() == null) {
                signOut();
                return;
            }
            currentAccountName = account.getNormalizedName();
            currentUid = account.getUid();
        }
    }

    /**
     * Values set after initialize still reach later identifier requests, because
     * StartupIdentifierData reads these fields lazily.
     */
    public static void setStartupIdentifiers(String uuid, String deviceId) {
        AccountSession.uuid = uuid;
        AccountSession.deviceId = deviceId;
    }

    public AccountSession(CallbackActivity activity) {
        // Fails unless initialize has already stored a context.
        Checks.requireNonNull(context);
        this.activity = activity;
    }

    public void registerDefaultListener() {
        requestAccount(StubFactory.getStub(SessionListener.class));
    }

    /**
     * Three cases: when already signed in, the listener is answered at once; when no request is
     * open, the sign-in screen is launched; otherwise the listener joins the open request.
     * Example: two calls while signed out; the first creates pendingLogin and opens the screen,
     * the second is added to it, and both hear the single result.
     */
    public void requestAccount(SessionListener listener) {
        if (isSignedIn()) {
            listener.onSignedIn(currentAccountName);
        } else if (this.pendingLogin == null) {
            // Builds a config from the builder that initialize stored, so that builder must exist
            // before this call.
            AmConfig config = Config.getBuilder().setTheme(AmTypes.Theme.LIGHT).build();
            Intent intent = new Intent(this.activity, AccountListActivity.class);
            intent.setAction("com.yandex.intent.ADD_ACCOUNT");
            intent.addCategory("android.intent.category.DEFAULT");
            ConfigBuilder.putToIntent(config, intent);
            this.pendingLogin = new AuthResultHandler(listener);
            this.activity.startActivityForCallback(intent, this.pendingLogin);
        } else {
            this.pendingLogin.addPendingListener(listener);
        }
    }

    public void logOut() {
        signOut();
    }

    public static String getCurrentAccountName() {
        return currentAccountName;
    }

    public static boolean isSignedIn() {
        return currentAccountName != null;
    }

    /**
     * The listener also goes into the global set, so it hears every later state change, not only
     * results for this instance.
     */
    public void addListener(SessionListener listener, boolean fire) {
        this.listeners.add(listener);
        registerGlobalListener(listener, fire);
    }

    /**
     * With fire set, the current state is posted rather than delivered inline, so it arrives after
     * the caller returns; new Handler() binds to the calling thread's looper, so this must be
     * called on a thread that has one.
     */
    public static void registerGlobalListener(SessionListener listener, boolean fire) {
        globalListeners.add(listener);
        if (fire) {
            new Handler().post(new DeferredSessionNotifier(listener));
        }
    }

    public static void removeGlobalListener(SessionListener listener) {
        globalListeners.remove(listener);
    }

    /**
     * Package-visible so the deletion receiver and the update listener can call it. It also clears
     * the account manager's current account, so the next initialize restores nobody.
     */
    static void signOut() {
        logger.log("User signed out.", new Object[0]);
        currentAccountName = null;
        currentUid = null;
        YandexAccountManager.from(context).setCurrentAccount((YandexAccount) null);
        // Iterates over a copy so a listener can add or remove listeners from inside its callback
        // without breaking the loop.
        for (SessionListener listener : copyListeners(globalListeners)) {
            listener.onSignedOut();
        }
    }

    private static SessionListener[] copyListeners(HashSet<SessionListener> listeners) {
        return listeners.toArray(new SessionListener[listeners.size()]);
    }

    /**
     * Sets the name before the account is confirmed, so isSignedIn is already true while an update
     * is running. A missing account or uid triggers a user-info update whose result arrives
     * through AccountUpdateListener, which ends in onAccountSignedIn or signOut. An
     * EmptyXTokenException signs out at once.
     */
    private void loadAccount(String accountName) {
        currentAccountName = accountName;
        YandexAccountManagerContract amm = YandexAccountManager.from(context);
        YandexAccount account = amm.getAccount(accountName);
        if (account == null || account.getUid() == null) {
            try {
                amm.updateAccountUserInfo(accountName, new AccountUpdateListener(this), null, this.activity);
                return;
            } catch (EmptyXTokenException e) {
                signOut();
                return;
            }
        }
        onAccountSignedIn(account);
    }

    /**
     * Does not set currentAccountName; it relies on loadAccount or the caller having set it
     * already. Listeners receive account.name, not the normalized name stored in
     * currentAccountName.
     */
    void onAccountSignedIn(YandexAccount account) {
        YandexAccountManager.from(context).setCurrentAccount(account);
        currentUid = account.getUid();
        logger.log("User %s signed in.", account.name);
        for (SessionListener listener : copyListeners(globalListeners)) {
            listener.onSignedIn(account.name);
        }
    }

    private void onSignInCancelled() {
        logger.log("User sign in cancelled.", new Object[0]);
        for (SessionListener listener : copyListeners(globalListeners)) {
            listener.onSignInFailed();
        }
    }

    /**
     * Returns null whenever the account is missing or has no uid, mirroring the check in
     * loadAccount.
     */
    public static Account getRuntimeAccount() {
        YandexAccount account = YandexAccountManager.from(context).getAccount(currentAccountName);
        if (account == null || account.getUid() == null) {
            return null;
        }
        return AccountFactory.createAccount(account);
    }

    /**
     * Collects the listeners that asked for sign-in while one screen was open, and answers all of
     * them with that screen's result.
     */
    private class AuthResultHandler implements ActivityResultCallback {
        private final HashSet<SessionListener> listeners = new HashSet<>();

        public AuthResultHandler(SessionListener initialListener) {
            this.listeners.add(initialListener);
        }

        public void addPendingListener(SessionListener listener) {
            this.listeners.add(listener);
        }

        @Override
        public void onActivityResult(CallbackActivity activity, int resultCode, Intent data) {
            // Cleared first, so a listener that calls requestAccount from its callback opens a
            // fresh screen instead of joining a finished request.
            AccountSession.this.pendingLogin = null;
            SessionListener[] copy;
            int length;
            int i;
            switch (resultCode) {
                // The requesting listeners hear onSignedIn with the name from the extras before
                // the account is loaded; global listeners only hear it once loadAccount completes,
                // and they hear onSignedOut instead if loading fails.
                case Activity.RESULT_OK:
                    AccountSession.authToken = data.getExtras().getString("authtoken");
                    String accountName = data.getExtras().getString("authAccount");
                    copy = AccountSession.copyListeners(this.listeners);
                    length = copy.length;
                    for (i = 0; i < length; i++) {
                        copy[i].onSignedIn(accountName);
                    }
                    AccountSession.this.loadAccount(accountName);
                    return;
                // Requesting and global listeners both hear onSignInFailed, so a listener in both
                // sets is called twice.
                case Activity.RESULT_CANCELED:
                    copy = AccountSession.copyListeners(this.listeners);
                    length = copy.length;
                    for (i = 0; i < length; i++) {
                        copy[i].onSignInFailed();
                    }
                    AccountSession.this.onSignInCancelled();
                    return;
                // Any other result code tells only the requesting listeners; global listeners are
                // not notified.
                default:
                    copy = AccountSession.copyListeners(this.listeners);
                    length = copy.length;
                    for (i = 0; i < length; i++) {
                        copy[i].onSignInFailed();
                    }
                    return;
            }
        }
    }

    // Hands the identifiers given to setStartupIdentifiers to the account manager.
    private static class ProviderAdapter implements StartupClientIdentifierProvider {
        @Override
        public StartupClientIdentifierData requestBlocking(Context context) {
            return new StartupIdentifierData();
        }

        @Override
        public Future<StartupClientIdentifierData> requestFuture(Context context) {
            return null;
        }

        @Override
        public void requestCallback(Context context, StartupClientIdentifierDataCallback callback) {
            // The callback runs synchronously on the caller's thread with the current identifiers.
            callback.onRequestStartupClientIdentifierComplete(new StartupIdentifierData());
        }

        @Override
        public Future<Bundle> requestStartupClientIdentifier(Context context, StartupClientIdentifierCallback callback) {
            return null;
        }
    }
}
