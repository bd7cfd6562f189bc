/*
 * Robolectric tests of what the account library does without being asked. An account change is
 * broadcast to the app's receiver and to registered listeners. A change in a master app's store is
 * copied into this app's store. AuthenticationService answers both binders and stops on request.
 * Each test restarts the library against a fresh PassportFixture server and stops the server
 * afterwards.
 */
package com.yandex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.async.AsyncDispatcher;
import com.yandex.auth.sync.AccountProvider;
import com.yandex.auth.sync.AmDetector;
import com.yandex.auth.sync.database.AccountDatabase;
import com.yandex.auth.util.AccountUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the library does on its own: an account change is announced
 * (com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED) to the app's receiver and the library's listeners,
 * and AuthenticationService serves the system AccountManager and the other apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthSystemEventsTest {
    private Context context;
    private PassportFixture passport;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        passport = new PassportFixture();
        AuthCoreTestSupport.restart(passport, context);
    }

    @After
    public void tearDown() {
        passport.stop();
    }

    @Test
    public void accountChangeReachesTheAppAndTheListeners() {
        // Each list the listener receives is kept, and the test checks the last one.
        final List<List<YandexAccount>> updates = new ArrayList<List<YandexAccount>>();
        OnYandexAccountsUpdateListener listener = new OnYandexAccountsUpdateListener() {
            @Override
            public void onYandexAccountsUpdated(List<YandexAccount> accounts) {
                updates.add(accounts);
            }

            @Override
            public AccountsPredicate getAccountsPredicate() {
                return new AccountsSelector();
            }
        };
        YandexAccountManagerContract manager = YandexAccountManager.from(context);
        manager.addOnYandexAccountsUpdateListener(listener);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A name no account will have, so the receiver clearing it to "" is visible.
        prefs.edit().putString("authAccount", "removed.user").commit();

        manager.addAccount(YandexAccount.newInstance("test.user", "x-token-1", "login", "1001", AmTypes.Affinity.PROD));
        // Idle, wait for the dispatcher, then idle again: the broadcast is delivered on the main
        // looper, background commands follow, and their results are posted back to the looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AsyncDispatcher.getInstance().awaitCommands(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // the app's LoginAccountsChangedReceiver forgot the account that is no longer there
        assertEquals("", prefs.getString("authAccount", null));
        // The latest update's first account is the new one.
        assertEquals("test.user", updates.get(updates.size() - 1).get(0).name);
    }

    @Test
    public void masterAppsAccountChangeIsBackedUpOnceAndNotAnnouncedAgain() {
        // a second app with a newer library is the master; it keeps its own store
        ProviderInfo provider = new ProviderInfo();
        // The master package declares an AccountProvider under its own authority, guarded by the
        // credentials read permission.
        provider.packageName = "com.example.master";
        provider.authority = "com.example.master.accounts";
        provider.name = AccountProvider.class.getName();
        provider.readPermission = "com.yandex.permission.READ_CREDENTIALS";
        PackageInfo master = new PackageInfo();
        master.packageName = provider.packageName;
        master.providers = new ProviderInfo[] { provider };
        master.applicationInfo = provider.applicationInfo = new ApplicationInfo();
        master.applicationInfo.packageName = provider.packageName;
        master.applicationInfo.sourceDir = "/data/app/com.example.master/base.apk";
        master.applicationInfo.metaData = new Bundle();
        // AmDetector reads the library version of another package from this meta-data key.
        master.applicationInfo.metaData.putString(AmDetector.VERSION_META_DATA, "463");
        shadowOf(context.getPackageManager()).installPackage(master);
        AccountProvider masterProvider = new AccountProvider();
        // The master provider's database file names are prefixed with "master-", so its store
        // stays apart from this app's own database.
        masterProvider.attachInfo(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return super.getDatabasePath("master-" + name);
            }
        }, provider);
        // Content resolver calls to the master's authority now reach this provider.
        ShadowContentResolver.registerProviderInternal(provider.authority, masterProvider);

        // Clears earlier broadcasts, so only those caused by the write below are counted.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        AccountDatabase masterStore = new AccountDatabase();
        // Points the store at the master's account URI instead of this app's.
        masterStore.uri = AccountUtils.buildUri(provider.authority, "account");
        masterStore.writeAccounts(Collections.singletonList(
                new AccountRecord("master.user", "x-token-9", "login", "1009", AmTypes.Affinity.PROD)));
        // Several rounds are needed because each step can post more work: the broadcast, the copy
        // into this app's store and its own broadcast.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(AsyncDispatcher.getInstance().awaitCommands(10, TimeUnit.SECONDS));
        }

        // the master's announcement, then this app's one changed copy; writing the same list back is quiet
        int announcements = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AccountProvider.ACTION_ACCOUNTS_CHANGED.equals(sent.getAction())) {
                announcements++;
            }
        }
        // One broadcast from the master's write and one from this app's copy; a later write of the
        // same list sends none.
        assertEquals(2, announcements);
        // A default AccountDatabase reads this app's own store, which now holds the master's
        // account.
        assertEquals("master.user", new AccountDatabase().readAccounts().get(0).name);
    }

    @Test
    public void authenticationServiceServesBothBindersAndStopsWhenAsked() {
        ServiceController<AuthenticationService> controller = Robolectric.buildService(AuthenticationService.class).create();
        AuthenticationService service = controller.get();
        // The AccountAuthenticator action yields the binder for the system AccountManager.
        assertNotNull(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
        // The remote authentication action yields the stub that other apps call.
        assertTrue(service.onBind(new Intent("com.yandex.accounts.RemoteAuthenticationService"))
                instanceof RemoteAuthenticationService.Stub);

        // The stop action makes the service call stopSelf; the flags are 0 and the start id is 1.
        service.onStartCommand(new Intent("com.yandex.action.STOP_AUTH_SERVICE"), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
