package com.yandex.auth.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthenticatorActivity;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.PassportFixture;
import com.yandex.auth.R;
import com.yandex.auth.WebViewActivity;
import com.yandex.auth.YandexAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialLoginTest {
    private PassportFixture passport;
    private AmConfig config;

    @Before
    public void setUp() throws Exception {
        passport = new PassportFixture();
        config = passport.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        passport.stop();
    }

    @Test
    public void socialProviderLoginAddsTheAccount() throws Exception {
        config.config.mAuthMode = 2 | 8; // login and social accounts: the provider list is shown
        Intent intent = new Intent("com.yandex.intent.ADD_ACCOUNT");
        ConfigBuilder.putToIntent(config, intent);
        final AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        final ViewGroup services = (ViewGroup) login.findViewById(R.id.amExternalServicesLayout);
        PassportFixture.waitFor(() -> services.getChildCount() > 0);

        services.getChildAt(0).performClick();
        ShadowActivity.IntentForResult web = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), web.intent.getComponent().getClassName());

        // the broker page ends on the return URL with the session cookie, which the web screen hands back
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web.intent).setup().get();
        passport.playBrokerPage(page, "test.user");
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        shadowOf(login).receiveResult(web.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        PassportFixture.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("social", YandexAccountManager.from(login, config).getAccount("test.user@vk.com").getAccountType());
    }
}
