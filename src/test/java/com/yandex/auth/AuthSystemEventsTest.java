package com.yandex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.yandex.auth.async.AsyncDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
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
        prefs.edit().putString("authAccount", "removed.user").commit();

        manager.addAccount(YandexAccount.newInstance("test.user", "x-token-1", "login", "1001", AmTypes.Affinity.PROD));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AsyncDispatcher.getInstance().awaitCommands(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // the app's LoginAccountsChangedReceiver forgot the account that is no longer there
        assertEquals("", prefs.getString("authAccount", null));
        assertEquals("test.user", updates.get(updates.size() - 1).get(0).name);
    }

    @Test
    public void authenticationServiceServesBothBindersAndStopsWhenAsked() {
        ServiceController<AuthenticationService> controller = Robolectric.buildService(AuthenticationService.class).create();
        AuthenticationService service = controller.get();
        assertNotNull(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
        assertTrue(service.onBind(new Intent("com.yandex.accounts.RemoteAuthenticationService"))
                instanceof RemoteAuthenticationService.Stub);

        service.onStartCommand(new Intent("com.yandex.action.STOP_AUTH_SERVICE"), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
