/*
 * Checks that AccountFactory, initialized with the configuration from AuthCoreTestSupport.restart,
 * makes runtime accounts whose token requests are answered through the account library, and that
 * AuthActivity resolves the runtime's promises. The first test stores an account holding a
 * server-issued x-token, wraps it with AccountFactory.createAccount and waits for its
 * TokenListener. The second replaces AuthActivity's static native hooks with NativePromises, which
 * records every value a promise is resolved with in a static list.
 */
package com.yandex.maps.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthCoreTestSupport;
import com.yandex.auth.ForwardingResultReceiverShadow;
import com.yandex.auth.PassportFixture;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountManager;
import com.yandex.maps.auth.internal.tests.AuthActivity;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.auth.Account;
import com.yandex.runtime.auth.TokenListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The maps runtime's account (AccountFactory / AccountImpl) gets its tokens through the account
 * library: granted for the account's x-token by the passport stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ForwardingResultReceiverShadow.class)
public class MapsAuthTest {
    private PassportFixture passport;
    private Context context;
    private AmConfig config;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        passport = new PassportFixture();
        // restart gives each test a fresh fixture-bound configuration.
        config = AuthCoreTestSupport.restart(passport, context);
        // AccountFactory keeps its configuration in a static field that outlives a single test; it
        // is cleared by reflection so that initialize starts from null in every test.
        Field configField = AccountFactory.class.getDeclaredField("config_");
        configField.setAccessible(true);
        configField.set(null, null);
        AccountFactory.initialize(context, config);
    }

    @After
    public void tearDown() {
        passport.stop();
    }

    @Test
    public void runtimeAccountReceivesATokenFromTheLibrary() throws Exception {
        // The server learns the login, uid and display name, and the returned x-token is stored
        // with the account for the library to get tokens with.
        String xToken = passport.server.addUser("maps.user", "3001", "Maps User");
        YandexAccountManager.from(context).addAccount(
                YandexAccount.newInstance("maps.user", xToken, "login", "3001", AmTypes.Affinity.PROD));
        // The runtime account wraps the library's stored account, and its uid comes from that
        // record.
        Account account = AccountFactory.createAccount(YandexAccountManager.from(context).getAccount("maps.user"));
        assertEquals("3001", account.uid());

        // Slot 0 receives a token and slot 1 any failure; a password request is counted as a
        // failure.
        final String[] received = new String[2];
        account.requestToken(new TokenListener() {
            @Override
            public void onTokenReceived(String token) {
                received[0] = token;
            }

            @Override
            public void onTokenRefreshFailed(String message) {
                received[1] = message;
            }

            @Override
            public void onPasswordRequired(Intent intent) {
                received[1] = "password required";
            }
        });
        // Runs the posted main-looper work before polling, since the listener may be called from
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        PassportFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received[0] != null || received[1] != null;
            }
        });
        // Success means no failure was reported and a token arrived.
        assertNull(received[1]);
        assertNotNull(received[0]);
    }

    /**
     * instrumentedPackages lets the NativePromises shadow replace AuthActivity's static native
     * hooks.
     */
    @Test
    @Config(instrumentedPackages = "com.yandex.maps.auth.internal.tests", shadows = MapsAuthTest.NativePromises.class)
    public void authScreenResolvesEachPromiseOnce() {
        // The list is static and shared across tests, so it is emptied first.
        NativePromises.resolved.clear();
        ActivityController<AuthActivity> screen = Robolectric.buildActivity(AuthActivity.class,
                new Intent(context, AuthActivity.class).putExtra("activity_promise", 7L)).setup();
        // Recreating the activity must not report the creation promise again: the list holds 7L
        // exactly once.
        screen.recreate();
        assertEquals(Arrays.asList((Object) 7L), NativePromises.resolved);

        // the user backs out of the re-authorization: its promise gets no account
        Intent relogin = new Intent("com.yandex.auth.intent.RELOGIN");
        // Keeps the account promise for the re-authorization started with the relogin intent; the
        // canceled result below resolves it with null.
        screen.get().selectAccount(relogin, new NativeObject(8));
        shadowOf(screen.get()).receiveResult(relogin, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList((Object) 7L, null), NativePromises.resolved);
    }

    /** The runtime's side of AuthActivity's promises: what each of them was resolved with. */
    @Implements(AuthActivity.class)
    public static class NativePromises extends ShadowActivity {
        /**
         * Every resolution in call order: onActivityCreated records what promise.release() returns
         * (7L in the test), and setAccountPromise records the account, which is null after a
         * cancel.
         */
        static final List<Object> resolved = new ArrayList<Object>();

        @Implementation
        protected static void onActivityCreated(NativeObject promise, AuthActivity activity) {
            resolved.add(promise.release());
        }

        @Implementation
        protected static void setAccountPromise(NativeObject promise, Account account) {
            resolved.add(account);
        }
    }
}
