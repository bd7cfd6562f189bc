package com.yandex.maps.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
import com.yandex.runtime.auth.Account;
import com.yandex.runtime.auth.TokenListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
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
        config = AuthCoreTestSupport.restart(passport, context);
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
        String xToken = passport.server.addUser("maps.user", "3001", "Maps User");
        YandexAccountManager.from(context).addAccount(
                YandexAccount.newInstance("maps.user", xToken, "login", "3001", AmTypes.Affinity.PROD));
        Account account = AccountFactory.createAccount(YandexAccountManager.from(context).getAccount("maps.user"));
        assertEquals("3001", account.uid());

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
        shadowOf(Looper.getMainLooper()).idle();
        PassportFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received[0] != null || received[1] != null;
            }
        });
        assertNull(received[1]);
        assertNotNull(received[0]);
    }
}
