/*
 * Robolectric tests of the account library against the PassportFixture server. Each test starts
 * from a restarted library and a fresh server, which tearDown stops again. The tests check
 * start-up, local and system account storage, and the auth token cache. The
 * ForwardingResultReceiverShadow makes results sent through a parcelled ResultReceiver reach the
 * original receiver.
 */
package com.yandex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.authenticator.Authenticator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The account library's core: its start-up, the accounts API (local and system storage) and the
 * token cache in front of the x-token grant (against the passport stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ForwardingResultReceiverShadow.class)
public class AuthCoreTest {
    private Context context;
    private PassportFixture passport;
    private AmConfig config;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        passport = new PassportFixture();
        // The library keeps its start-up in statics that outlive a test, so it is restarted here;
        // the returned config is the one getAuthToken needs later.
        config = AuthCoreTestSupport.restart(passport, context);
    }

    @After
    public void tearDown() {
        // Also resets the library's default hosts, so the next test's fixture points them at its
        // own server.
        passport.stop();
    }

    @Test
    public void startUpRunsItsCommandsAgainstTheManifest() {
        assertTrue(AppStartup.isCompleted());
        // Start-up must have run its commands and saved a previous version in the am_startup_data
        // preferences.
        assertEquals("3051", context.getSharedPreferences("am_startup_data", Context.MODE_PRIVATE)
                .getString("previous_version", null));
        // Fails on any log line containing the verification error, with that line as the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg != null && item.msg.contains("AM verification error"));
        }
        assertNull(YandexAccountManager.from(context).getCurrentAccount());
    }

    @Test
    public void libraryStaysOffInASecondaryProcess() throws Exception {
        // Clears the instance left by setUp, so enableIfNecessary decides again instead of reusing
        // the earlier start-up.
        Field instance = AppStartup.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The only running process is reported as this package's ":remote" process with the
        // current pid, so the library sees itself outside the main process.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName() + ":remote", Process.myPid(), null);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        YandexAccountManager.enableIfNecessary(context, config);
        assertFalse(AppStartup.isInitialized());
    }

    @Test
    public void accountsApiKeepsAccountsAndTheCurrentOne() {
        YandexAccountManagerContract manager = YandexAccountManager.from(context);
        YandexAccount account = YandexAccount.newInstance("test.user", "x-token-1", "login", "1001",
                AmTypes.Affinity.PROD);
        manager.addAccount(account);

        // The lookup with different case still finds "test.user", so hasAccount ignores case.
        assertTrue(manager.hasAccount("Test.User"));
        assertEquals(1, manager.getAccounts().size());
        assertEquals("1001", manager.getAccount("test.user").getUid());
        assertTrue(manager.setCurrentAccount(account));
        // The current account is read back through a manager obtained again from the context.
        assertEquals("test.user", YandexAccountManager.from(context).getCurrentAccount().name);

        // The cast picks the YandexAccount overload; null clears the current account.
        manager.setCurrentAccount((YandexAccount) null);
        assertNull(YandexAccountManager.from(context).getCurrentAccount());
    }

    @Test
    public void systemStorageIsUsedWhenThisAppIsTheAuthenticator() throws Exception {
        // Registers this package as the authenticator of the system account type, which makes the
        // factory choose system storage.
        shadowOf(AccountManager.get(context)).addAuthenticator(new AuthenticatorDescription(
                Authenticator.getCurrentAccountTypeInSystem(), context.getPackageName(), 0, 0, 0, 0));
        // Without this reset the storage decision made during setUp would still hold, and the
        // account would go to local storage.
        AccountManagerFactory.resetDecision();
        YandexAccountManagerContract manager = YandexAccountManager.from(context);
        YandexAccount account = YandexAccount.newInstance("second.user", "x-token-2", "login", "1002",
                AmTypes.Affinity.PROD);
        manager.addAccount(account);
        // Exactly one account of the type is now in the system AccountManager.
        assertEquals(1, AccountManager.get(context).getAccountsByType(Authenticator.getCurrentAccountTypeInSystem()).length);
        assertEquals("1002", manager.getAccount("second.user").getUid());

        assertTrue(manager.removeAccount(account, null, null).getResult());
        assertFalse(manager.hasAccount("second.user"));
    }

    @Test
    public void authTokenIsGrantedForTheXTokenAndThenServedFromTheCache() throws Exception {
        // The server creates the user and returns its x-token, which the account carries.
        String xToken = passport.server.addUser("grant.user", "2001", "Grant User");
        YandexAccountManagerContract manager = YandexAccountManager.from(context);
        manager.addAccount(YandexAccount.newInstance("grant.user", xToken, "login", "2001", AmTypes.Affinity.PROD));
        Account account = manager.getAccount("grant.user");

        // The first call has no cached token, so it goes to the server for a grant.
        String granted = token(manager, account, config);
        assertNotNull(granted);
        // with the x-token revoked only the cache can answer
        passport.server.revokeXTokens();
        // With the x-token revoked, the server cannot grant again, so an equal token shows it came
        // from the cache.
        assertEquals(granted, token(manager, account, config));

        // Once the cached token is invalidated, the revoked x-token gives nothing, so the result
        // has no token but an intent for signing in again.
        manager.invalidateAuthToken(granted);
        Bundle relogin = result(manager.getAuthToken(account, null, config));
        assertNull(relogin.getString(AccountManager.KEY_AUTHTOKEN));
        assertNotNull(relogin.getParcelable(AccountManager.KEY_INTENT));
    }

    private static String token(YandexAccountManagerContract manager, Account account, AmConfig config) throws Exception {
        return result(manager.getAuthToken(account, null, config)).getString(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * Waits up to 20 seconds in PassportFixture.waitFor, idling the main looper every 10 ms so
     * callbacks posted by background requests can complete the future; getResult then returns
     * without blocking.
     */
    private static Bundle result(final AccountManagerFuture<Bundle> future) throws Exception {
        PassportFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return future.isDone();
            }
        });
        return future.getResult();
    }
}
