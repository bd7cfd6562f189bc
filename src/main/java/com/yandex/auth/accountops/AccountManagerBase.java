/*
 * Implements the shared account-management logic behind AccountStorage, and leaves the intent
 * package, access checks, affinity and type classification to subclasses. Most lookups lead to
 * getAccountRecords. It keeps current-type accounts that match the startup type mappings, then
 * adds old-type accounts that pass the access check. findAccount and the getAccounts variants
 * narrow that list by name, affinity and uid presence. Token, credential, code, payment, cookie
 * and subscription requests wrap a Callable task in a future, submit it to AsyncDispatcher and
 * return at once; blockingGetAuthToken and getAuthUrl instead run on the caller's thread. Tokens
 * obtained through getAuthToken and blockingGetAuthToken are reported to the shared AccountCache.
 */
package com.yandex.auth.accountops;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.yandex.auth.AccountType;
import com.yandex.auth.AccountsPredicate;
import com.yandex.auth.AccountsSelector;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.Credentials;
import com.yandex.auth.OnYandexAccountsUpdateListener;
import com.yandex.auth.R;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountUpdateCallback;
import com.yandex.auth.analytics.AnalyticsIdentifiers;
import com.yandex.auth.analytics.AnalyticsReceivers;
import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.async.AsyncAccountManagerFuture;
import com.yandex.auth.async.AsyncDispatcher;
import com.yandex.auth.async.AsyncFuture;
import com.yandex.auth.async.YandexAccountManagerCallback;
import com.yandex.auth.authenticator.Authenticator;
import com.yandex.auth.db.TokenDatabase;
import com.yandex.auth.exceptions.AccountNotFoundException;
import com.yandex.auth.exceptions.EmptyXTokenException;
import com.yandex.auth.exceptions.IllegalStatusException;
import com.yandex.auth.login.AuthToken;
import com.yandex.auth.network.PinningManager;
import com.yandex.auth.sync.AccountSyncManager;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Base class for account manager implementation.
 */
public abstract class AccountManagerBase implements AccountStorage {

    static {
        AndroidUtils.registerClass(AccountManagerBase.class);
    }

    /**
     * Application context taken from ContextHolder at construction; AuthUrlFetcher also reads it
     * to resolve the passport URL strings.
     */
    protected final Context context;
    /**
     * Cache that receives this manager as its backing store; it is package-private so
     * AuthTokenCallback can report obtained tokens to it.
     */
    AccountCache accountsStorage;
    /**
     * Stays null until getAccountDatabase first runs for a session or token call.
     */
    private TokenDatabase accountDb;
    /**
     * Manager-wide configuration; its inner config decides whether getAccount, getAccounts() and
     * getCurrentAccount reject accounts without a uid, whatever config a single call passes.
     */
    private AmConfig config;

    /**
     * Context is assigned before the cache because the cache is given this.context; config is
     * assigned only after, so the AccountCache constructor must not rely on this manager's config.
     */
    public AccountManagerBase(AmConfig config) {
        this.context = ContextHolder.getInstance();
        this.accountsStorage = new AccountCache(this.context, this);
        this.config = config;
    }

    /**
     * Package that intents from buildIntentForAction are addressed to, which makes them explicit.
     */
    protected abstract String getAccountPackage();

    /**
     * Checks if caller package has access to an account.
     * The check should throw
     * {@link SecurityException} to indicate that the caller is not granted access.
     *
     * @param account the account to check
     */
    protected abstract void checkAccountAccess(Account account);

    /**
     * Returns account affinity.
     * Implementation is vendor dependent.
     *
     * @return account affinity.
     */
    public abstract AmTypes.Affinity getAccountAffinity(Account account);

    /**
     * Parses internal classification tags and returns a proper account type.
     * Implementation is vendor dependent. If null is returned then the account will be filtering out during queries.
     *
     * @param account {@link Account} instance to parse its content.
     * @return Normalized account type string.
     */
    @Override
    public abstract String getAccountType(Account account);

    /*
     * Account management API
     */

    @Override
    public void addAccountExplicitly(String uid, String login, String password, AmConfig config) {
        // The record gets a null third field and the password as given; its affinity comes from
        // the per-call config, not the manager's own.
        AccountRecord record = new AccountRecord(uid, login, null, password, config.getAffinity());
        addAccountRecord(record);
    }

    @Override
    public void addAccount(YandexAccount acc) {
        // Only AccountRecord instances are accepted; any other YandexAccount implementation fails
        // here with a ClassCastException.
        addAccountRecord((AccountRecord) acc);
    }

    @Override
    public void addAccountFromActivity(final Activity activity, final int fakeRequestCode, AmConfig config) {
        // The result comes back to the activity's onActivityResult under the request code the
        // caller supplied.
        final Intent intent = buildAddAccountIntent(config, activity);
        activity.startActivityForResult(intent, fakeRequestCode);
    }

    @Override
    public void addAccountFromFragment(final Fragment fragment, final int fakeRequestCode, AmConfig config) {
        final FragmentActivity activity = fragment.getActivity();
        // Started through the host activity so that the result is routed back to the support
        // fragment.
        final Intent intent = buildAddAccountIntent(config, activity);
        activity.startActivityFromFragment(fragment, intent, fakeRequestCode);
    }

    @SuppressLint("NewApi")
    @Override
    public void addAccountFromFragment(final android.app.Fragment fragment, final int fakeRequestCode, AmConfig config) {
        // The platform fragment starts the activity itself and receives the result in its own
        // onActivityResult.
        final Intent intent = buildAddAccountIntent(config, fragment.getActivity());
        fragment.startActivityForResult(intent, fakeRequestCode);
    }

    private Intent buildAddAccountIntent(AmConfig config, Activity activity) {
        // Every add-account launch records the activity in AuthHelper as a side effect.
        AuthHelper.setCurrentActivity(activity);
        return buildIntentForAction("com.yandex.intent.ADD_ACCOUNT", config);
    }

    @Override
    public boolean hasAccount(String accountName) {
        // Goes through getAccount, so when the manager requires a uid, an account without one
        // reports false.
        return getAccount(accountName) != null;
    }

    @Override
    public boolean hasAccounts(AmConfig config) {
        // If the config yields no predicate, getAccounts(predicate) falls back to every account.
        return hasAccounts(config.createAccountsPredicate());
    }

    @Override
    public boolean hasAccounts(AccountsPredicate predicate) {
        List<YandexAccount> accounts = getAccounts(predicate);
        return !accounts.isEmpty();
    }

    @Override
    public Account[] getAccounts(AmConfig config) {
        // A null config leaves the predicate null, so every account is returned under the
        // manager's own uid rule.
        AccountsPredicate predicate = null;
        if (config != null) {
            predicate = config.createAccountsPredicate();
        }
        List<YandexAccount> accounts = getAccounts(predicate);
        return accounts.toArray(new Account[accounts.size()]);
    }

    @Override
    public List<YandexAccount> getAccounts(AccountsPredicate predicate) {
        return predicate != null ? AccountUtils.toYandexAccounts(findAccountsByPredicate(predicate)) : getAccounts();
    }

    private List<AccountRecord> findAccountsByPredicate(AccountsPredicate predicate) {
        // Old-type accounts are always allowed here; type, affinity and uid rules come from the
        // predicate, and names are filtered afterwards.
        List<AccountRecord> list = getAccountRecords(predicate.getAccountType(), true, predicate.getAffinity(), predicate.isUidRequired());
        return AccountUtils.filterByName(list, predicate.getAccountName());
    }

    @Override
    public YandexAccount getAccount(String accountName) {
        // The uid requirement comes from the manager's own config, unlike getAccountRecord, which
        // never requires one.
        return findAccount(accountName, null, this.config.config.isUidRequired());
    }

    /**
     * Finds account by a predicate. For internal use.
     *
     * @param uid account UID or login.
     * @param affinity account affinity (optional)
     * @param uidRequired reject account if has no uid.
     * @return account instance or null if no such account.
     */
    public final AccountRecord findAccount(String uid, AmTypes.Affinity affinity, boolean uidRequired) {
        // The selector is fixed to the same account type value that getAccounts() uses, so both
        // search the same pool.
        AccountsSelector selector = new AccountsSelector();
        selector.setAccountName(uid);
        selector.setAffinity(affinity);
        selector.setAccountType(62);
        selector.setUidRequired(uidRequired);
        List<AccountRecord> accountList = findAccountsByPredicate(selector);
        // When several records match, the first wins; getAccountRecords lists current-type
        // accounts before old-type ones, so those take priority.
        return accountList.size() > 0 ? accountList.get(0) : null;
    }

    /**
     * The same as getAccount() but returns AccountRecord and does not skip account without uid.
     *
     * @param uid account UID or login.
     */
    @Override
    public final AccountRecord getAccountRecord(final String uid) {
        return findAccount(uid, null, false);
    }

    @Override
    public List<YandexAccount> getAccounts() {
        return AccountUtils.toYandexAccounts(getAccountRecords(62, true, null, config.config.isUidRequired()));
    }

    @Override
    public final List<AccountRecord> getAccountRecords(int accountType, boolean includeOldAccounts, AmTypes.Affinity affinity, boolean uidRequired) {

        // Startup data maps integer type keys to the strings that getAccountType returns; an
        // account is kept only if a key matching the requested type maps to its string.
        SparseArray<String> accMappings = AppStartup.getStartupData();
        List<AccountRecord> toReturn = new ArrayList<AccountRecord>();

        final int accMappingsNumber = accMappings.size();
        for (AccountRecord acc : getCurrentTypeAccounts()) {
            // Skipped before classification when a uid is required and missing.
            if (uidRequired && acc.getUid() == null) {
                continue;
            }
            final String accessType = getAccountType(acc);
            for (int i = 0; i < accMappingsNumber; i++) {
                final int curAccType = accMappings.keyAt(i);
                if (!AccountType.matches(curAccType, accountType)) {
                    continue;
                }
                // An account for which getAccountType returns null never equals a mapping and is
                // dropped.
                if (!accMappings.get(curAccType).equals(accessType)) {
                    continue;
                }
                if (affinity == null || getAccountAffinity(acc) == affinity) {
                    toReturn.add(acc);
                    // The break keeps an account from being added more than once when several
                    // mappings match.
                    break;
                }
            }
        }

        // old-type accounts are only returned for production affinity
        if (AccountType.matches(2, accountType) && includeOldAccounts
                && (affinity == null || affinity == AmTypes.Affinity.PROD)) {
            // Old-type accounts skip the mapping check; instead each must pass checkAccountAccess,
            // and one that throws SecurityException is silently left out.
            for (AccountRecord acc : getOldTypeAccounts()) {
                if (uidRequired && acc.getUid() == null) {
                    continue;
                }
                try {
                    checkAccountAccess(acc);
                    toReturn.add(acc);
                } catch (SecurityException ignored) {
                }
            }
        }

        return toReturn;
    }

    /*
     * Methods of network operations
     */

    private AccountManagerFuture<Bundle> startAuthTokenRequest(Account account,
                                                               AccountManagerCallback<Bundle> callback,
                                                               AmConfig config,
                                                               Handler handler) {
        // Rejected before any task is created, so a null account never reaches the dispatcher.
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        String authTokenType = Authenticator.getAuthTokenType(account, config);
        Bundle options = Authenticator.getAuthTokenOptions(account, config);
        AnalyticsIdentifiers identifiers = AnalyticsIdentifiers.getInstance();
        if (identifiers != null) {
            // The analytics identifiers receiver is added only when an instance exists; otherwise
            // the options go out without it.
            options.putParcelable("identifiers_receiver", AndroidUtils.wrapReceiver(identifiers));
        }
        // GetAuthTokenTask runs on the dispatcher; the future is returned at once and carries the
        // callback and handler given here.
        AsyncAccountManagerFuture<Bundle> future = new AsyncAccountManagerFuture<Bundle>(context, callback, handler,
                new GetAuthTokenTask(this, account, authTokenType, options));
        AsyncDispatcher.getInstance().submit(future);
        return future;
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Account account,
                                                     AccountManagerCallback<Bundle> callback,
                                                     AmConfig config) {
        return getAuthToken(account, callback, config, null);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(Account account,
                                                     AccountManagerCallback<Bundle> callback,
                                                     AmConfig config, Handler handler) {

        // The caller's Account is replaced by the stored record of the same name when one exists,
        // with uid and affinity ignored, so the task works on the stored record.
        Account origAccount = findAccount(account.name, null, false);
        if (origAccount != null) {
            account = origAccount;
        }
        // AuthTokenCallback reports a returned token to the cache before the caller's callback
        // runs.
        return startAuthTokenRequest(account, new AuthTokenCallback(this, callback), config, handler);
    }

    @Override
    public String blockingGetAuthToken(Account account, AmConfig config) throws OperationCanceledException, IOException {
        // Looked up only for the cache notification; the request itself uses the caller's Account.
        AccountRecord origAccount = findAccount(account.name, null, false);
        Bundle bundle = null;
        boolean workerException = false;
        int requestDepth = 0;

        // retry on authenticator errors, waiting longer before each new attempt
        while (bundle == null && requestDepth < 6) {
            if (workerException) {
                try {
                    // The delay grows with the attempt count: 3000 ms after the first failure,
                    // then 6000, up to 15000 before the sixth attempt, so at most six requests and
                    // 45 s of waiting in total.
                    long timeout = 3000 * requestDepth;
                    Thread.sleep(timeout);
                } catch (InterruptedException ignored) {}
                workerException = false;
            }

            requestDepth++;
            try {
                // Only AuthenticatorException triggers a delayed retry; IOException and
                // OperationCanceledException propagate to the caller, and a null bundle returned
                // without an exception is retried at once.
                bundle = startAuthTokenRequest(account, null, config, null).getResult();
            } catch (AuthenticatorException ignored) {
                workerException = true;
            }
        }

        if (bundle == null) {
            new StringBuilder("blockingGetAuthToken: null has returned from getResult() for ").append(origAccount);
            // After six attempts without a bundle the caller gets null instead of an exception.
            return null;
        }

        if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            // The cache is told only when the bundle carries a token; for an error bundle the next
            // line returns null.
            accountsStorage.onAuthTokenObtained(origAccount);
        }

        return bundle.getString(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<Bundle> getAuthTokenByCredentials(Credentials credentials,
                                                    YandexAccountManagerCallback<Bundle> callback, AmConfig config) {
        return getAuthTokenByCredentials(credentials, callback, config, null);
    }

    /**
     * Sign up an account using login/password strategy.
     *
     * {@inheritDoc}
     */
    @Override
    public Future<Bundle> getAuthTokenByCredentials(Credentials credentials,
                                                    YandexAccountManagerCallback<Bundle> callback, AmConfig config, Handler handler) {
        // CredentialsAuthTask runs on the dispatcher and supplies the result bundle, including
        // captcha details.
        AsyncFuture<Bundle> future = new AsyncFuture<Bundle>(callback, new CredentialsAuthTask(credentials, config));
        AsyncDispatcher.getInstance().submit(future);
        return future;
    }

    @Override
    public Future<Bundle> getAuthTokenByAmCode(
            String amCode, YandexAccountManagerCallback<Bundle> callback, AmConfig config) {
        // Same pattern as the other dispatchers: AmCodeAuthTask performs the login away from the
        // caller's thread.
        AsyncFuture<Bundle> future = new AsyncFuture<Bundle>(callback, new AmCodeAuthTask(amCode, config));
        AsyncDispatcher.getInstance().submit(future);
        return future;
    }

    @Override
    public Future<Bundle> getPaymentToken(Credentials credentials, YandexAccountManagerCallback<Bundle> callback, AmConfig config) {
        return getPaymentToken(credentials, callback, config, null);
    }

    @Override
    public Future<Bundle> getPaymentToken(Credentials credentials, YandexAccountManagerCallback<Bundle> callback, AmConfig config, Handler handler) {
        // PaymentTokenTask reuses an unexpired stored token before it tries a password login.
        final AsyncFuture<Bundle> future = new AsyncFuture<Bundle>(callback, new PaymentTokenTask(config, credentials));
        AsyncDispatcher.getInstance().submit(future);
        return future;
    }

    @Override
    public Future<Bundle> authorizeByCookie(String host, String cookie, AmConfig config, YandexAccountManagerCallback<Bundle> callback) {
        // On success CookieAuthorizeTask also adds the account to the manager.
        final AsyncFuture<Bundle> future = new AsyncFuture<Bundle>(callback, new CookieAuthorizeTask(config, host, cookie));
        AsyncDispatcher.getInstance().submit(future);
        return future;
    }

    @Override
    public Future<Bundle> subscribeToService(Account account, int externalServiceId, AmConfig config, YandexAccountManagerCallback<Bundle> callback) {
        final AsyncFuture<Bundle> future = new AsyncFuture<Bundle>(callback, new SubscribeTask(account, externalServiceId, config));
        AsyncDispatcher.getInstance().submit(future);
        return future;
    }

    /*
     * Current account API
     */

    @Override
    public boolean setCurrentAccount(YandexAccount account) {
        return accountsStorage.setCurrentAccount(account);
    }

    @Override
    public boolean setCurrentAccount(String uid) {
        // A null uid clears the selection; otherwise the lookup requires a uid, so an unknown uid
        // or an account without one also passes null to the cache.
        return accountsStorage.setCurrentAccount(uid != null ? findAccount(uid, null, true) : null);
    }

    @Override
    public void updateAccountUserInfo(String uid, YandexAccountUpdateCallback callback, AmConfig config, Activity activity) throws EmptyXTokenException {
        // A null uid is ignored without calling the callback.
        if (uid == null) {
            return;
        }

        final AccountRecord account = findAccount(uid, null, false);
        if (account == null) {
            if (callback != null) {
                // A missing account is reported through the callback with code 1; with no callback
                // the call just returns.
                callback.onUpdateError(null, 1);
            }
            return;
        }

        // The stored password is the token for the update request; an account without one throws
        // instead of updating.
        String token = account.getPassword();
        if (token == null) {
            throw new EmptyXTokenException("Account with missing password.");
        }

        // With an activity, a trust-issue handler is registered with PinningManager for this
        // update; a null activity yields a null handler.
        final TrustIssueHandler handler = wrapActivity(activity);
        PinningManager.getInstance().addListener(handler);
        // The task's config comes from AppStartup.getConfig applied to the caller's config.
        AccountUpdateTask task = new AccountUpdateTask(this, AppStartup.getConfig(config).amConfig, token, handler, account, callback);
        task.execute();
    }

    @Override
    public YandexAccount getCurrentAccount() {
        final AccountCache cache = accountsStorage;
        // The current account is remembered only by name, in the cache's preferences.
        final String currentName = cache.getPreferences().getCurrentAccountName();
        YandexAccount account;
        if (currentName != null) {
            // Looked up first through the cache's account manager and then by name in the cache's
            // provider list, so a name the manager filters out can still resolve.
            account = cache.accountManager.getAccount(currentName);
            if (account == null) {
                account = AccountUtils.findByName(cache.accountsProvider.getAccounts(), currentName);
            }
        } else {
            account = null;
        }
        // An account without a uid while the manager requires one is reported, the stored
        // selection is cleared and null is returned, so later calls do not find it again.
        if (account != null && account.getUid() == null && this.config.config.isUidRequired()) {
            AnalyticsReporter.reportEmptyUid("getCurrentAccount");
            setCurrentAccount((String) null);
            return null;
        } else {
            return account;
        }
    }

    @Override
    public final AccountCache getAccountCache() {
        return accountsStorage;
    }

    /*
     * Account database management
     */

    @Override
    public void addOnYandexAccountsUpdateListener(OnYandexAccountsUpdateListener listener) {
        AccountSyncManager.getInstance().addListener(listener);
    }

    @Override
    public void removeOnYandexAccountsUpdateListener(OnYandexAccountsUpdateListener listener) {
        AccountSyncManager.getInstance().removeListener(listener);
    }

    @Override
    public final void clearCache() {
        // Nothing is dropped here; each registered listener is sent a freshly queried list
        // filtered by its own predicate, and a null predicate yields all accounts.
        for (OnYandexAccountsUpdateListener listener : AccountSyncManager.getInstance().getListeners()) {
            listener.onYandexAccountsUpdated(getAccounts(listener.getAccountsPredicate()));
        }
    }

    /*
     * Methods that work with intents
     */

    @Override
    public Intent getSocialBindIntent(String accountName, String authenticationCode, AmConfig config) {
        // The bind intent carries the authentication code and account name as extras, on top of
        // the common config and analytics extras.
        Intent result = buildIntentForAction("com.yandex.intent.BIND_SOCIAL_ACCOUNT", config);
        result.putExtra("com.yandex.auth.EXTRA_AUTHENTICATION_CODE", authenticationCode);
        result.putExtra("com.yandex.auth.EXTRA_ACCOUNT_NAME", accountName);
        return result;
    }

    @Override
    public final Intent getAccountIntent(AmConfig config, int externalServiceId) {
        // Same ADD_ACCOUNT action as the activity and fragment flows plus the external service id;
        // unlike them, it does not set AuthHelper's current activity.
        Intent intent = buildIntentForAction("com.yandex.intent.ADD_ACCOUNT", config);
        intent.putExtra("com.yandex.auth.EXTRA_EXTERNAL_SERVICE_ID", externalServiceId);
        return intent;
    }

    @Override
    public String getAuthUrl(AmConfig config, String accountName, String returnPath, final Activity activity)
            throws AccountNotFoundException, IllegalStatusException {
        // Runs synchronously on the calling thread; with an activity, pinning trust issues are
        // handled through it only while the fetch runs.
        return runWithPinning(activity, new AuthUrlFetcher(this, accountName, config, returnPath));
    }

    /**
     * Returns token database, creating it on first use.
     *
     * @return the token database
     */
    private TokenDatabase getAccountDatabase() {
        if (accountDb == null) {
            accountDb = new TokenDatabase(context);
        }
        return accountDb;
    }

    @Override
    public final AuthToken getSession(String userLogin, String clientId) {
        final List<AuthToken> tokens = getAccountDatabase().getTokens(userLogin, clientId);
        // Returns the first stored token for the login and client id, or null when none exist.
        return tokens.size() > 0 ? tokens.get(0) : null;
    }

    @Override
    public final void setSession(String userLogin, AuthToken token) {
        getAccountDatabase().saveToken(token, userLogin);
    }

    @Override
    public void invalidateAuthToken(String authToken) {
        getAccountDatabase().deleteToken(authToken);
    }

    private Intent buildIntentForAction(String action, AmConfig config) {
        final String pkg = getAccountPackage();
        // The package makes the intent explicit; the config is written into extras and an
        // analytics receiver is attached to every flow.
        final Intent toReturn = new Intent(action);
        toReturn.setPackage(pkg);
        ConfigBuilder.putToIntent(config, toReturn);
        toReturn.putExtra("analytics_receiver", AndroidUtils.wrapReceiver(AnalyticsReceivers.getInstance()));
        return toReturn;
    }

    @SuppressWarnings("unchecked")
    private static <V> V runWithPinning(final Activity activity, final AuthUrlFetcher worker) throws AccountNotFoundException, IllegalStatusException {
        // Without an activity no trust-issue listener is registered.
        if (activity == null) {
            return (V) worker.fetchAuthUrl();
        } else {
            final TrustIssueHandler handler = wrapActivity(activity);
            PinningManager.getInstance().addListener(handler);
            try {
                return (V) worker.fetchAuthUrl();
            } finally {
                // Removed in finally so the handler does not outlive the fetch, even when the
                // fetch throws.
                PinningManager.getInstance().removeListener(handler);
            }
        }
    }

    private static TrustIssueHandler wrapActivity(final Activity activity) {
        if (activity == null) {
            return null;
        } else if (activity instanceof FragmentActivity) {
            // A FragmentActivity gets a handler built on its support fragment manager; any other
            // activity is passed directly.
            return new TrustIssueHandler(((FragmentActivity) activity).getSupportFragmentManager());
        } else {
            return new TrustIssueHandler(activity);
        }
    }

    /**
     * Holds the arguments of getAuthUrl and performs the synchronous request that turns an
     * account's stored token into a session URL.
     */
    public static final class AuthUrlFetcher {
        private AccountManagerBase owner;
        private String accountName;
        private AmConfig config;
        private String returnPath;

        AuthUrlFetcher(final AccountManagerBase owner, final String accountName, final AmConfig config, final String returnPath) {
            this.owner = owner;
            this.accountName = accountName;
            this.config = config;
            this.returnPath = returnPath;
        }

        public final Object fetchAuthUrl() throws AccountNotFoundException, IllegalStatusException {
            // Looked up without any uid or affinity restriction.
            final YandexAccount account = owner.findAccount(accountName, null, false);
            if (account == null) {
                throw new AccountNotFoundException("Account '" + accountName + "' not found");
            }

            final RegistratorApi api = RegistratorApiProvider.getApi(config);
            final String retPath = returnPath;
            final String token = account.getPassword();
            final ApiRequest.ApiRequestBuilder<RegistratorResponse> requestBuilder =
                    new ApiRequest.ApiRequestBuilder<RegistratorResponse>(api, "/1/bundle/auth/x_token/", RegistratorResponse.class);
            requestBuilder.addParam("type", "x-token");
            requestBuilder.addParam("retpath", retPath);
            // The account's stored password is sent as the OAuth value of the consumer
            // authorization header.
            requestBuilder.request.headers.put("Ya-Consumer-Authorization", "OAuth " + token);

            final RegistratorResponse response = RegistratorApi.execute(requestBuilder);
            // A response that is not ok throws with the response attached, instead of returning
            // null.
            if (!response.isOk()) {
                throw new IllegalStatusException(response);
            }

            final String trackId = response.json.optString("track_id", null);
            String url = null;
            if (trackId != null) {
                // The base URL comes from a string resource chosen by affinity: PROD uses the
                // passport string, any other affinity uses the test string.
                final int urlRes = config.getAffinity() == AmTypes.Affinity.PROD ? R.string.am_url_passport : R.string.am_url_passport_test;
                // For track id abc the result is the base string followed by
                // auth/session/?track_id=abc; an ok response without track_id yields null.
                url = this.owner.context.getString(urlRes) + "auth/session/?track_id=" + trackId;
            }
            return url;
        }
    }
}
