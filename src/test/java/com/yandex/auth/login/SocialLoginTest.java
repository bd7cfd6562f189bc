/*
 * Drives the add-account screen through its external-provider rows under Robolectric, against a
 * PassportFixture server that is started before each test and stopped after it. signInScreen sets
 * the auth mode on the shared config, opens AuthenticatorActivity and waits until the provider
 * rows exist. openProvider taps a row, builds the web page that the tap asked for, lets the
 * fixture play the broker page for a user, and hands the page's result back to the screen.
 * assertAdded then waits for the screen to finish and reads the stored account's type from the
 * account manager.
 */
package com.yandex.auth.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import com.yandex.auth.SocialAuthenticationBundle;
import com.yandex.auth.WebViewActivity;
import com.yandex.auth.YandexAccountManager;
import com.yandex.auth.social.SocialAuthenticationRegistry;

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
        // start returns the configuration that every screen here is launched with; signInScreen
        // changes its auth mode in place, so each test sets the mode it needs.
        config = passport.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        passport.stop();
    }

    @Test
    public void socialProviderLoginAddsTheAccount() throws Exception {
        AuthenticatorActivity login = signInScreen(2 | 8); // login and social accounts: the provider list
        WebViewActivity page = openProvider(login, 0, "test.user");
        // The broker page must itself end with RESULT_OK before its result is forwarded to the
        // sign-in screen.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertAdded(login, "test.user@gg.com", "social"); // the first row is Google
    }

    @Test
    public void mailProviderLoginAddsTheAccount() throws Exception {
        AuthenticatorActivity login = signInScreen(2 | 32); // login and mail accounts: the mail list, Gmail first
        openProvider(login, 0, "mail.user@gmail.example");
        assertAdded(login, "mail.user@gmail.example", "external_mail");
    }

    @Test
    public void appsOwnProviderSignInIsConfirmedOnTheBrokerPage() throws Exception {
        // Registered before the screen is built, so the screen can find the app's own signed-in
        // provider when it builds its rows.
        SocialAuthenticationBundle.register("fb", passport.providerSignIn("second.user"));
        final AuthenticatorActivity login = signInScreen(2 | 8);
        // The row is not tapped until the registry reports this package as authenticated for the
        // same provider key used in register.
        PassportFixture.waitFor(() -> SocialAuthenticationRegistry.isAuthenticated(login.getPackageName(), "fb"));
        WebViewActivity page = openProvider(login, 1, "second.user");
        // In this flow the broker page is expected to have been opened with a post_data extra.
        assertTrue(page.getIntent().hasExtra("post_data"));
        assertAdded(login, "second.user@fb.com", "social");
    }

    private AuthenticatorActivity signInScreen(int authMode) throws Exception {
        // Written into the shared config before putToIntent, so the mode travels inside the launch
        // intent.
        config.config.mAuthMode = authMode;
        Intent intent = new Intent("com.yandex.intent.ADD_ACCOUNT");
        ConfigBuilder.putToIntent(config, intent);
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        final ViewGroup services = (ViewGroup) login.findViewById(R.id.amExternalServicesLayout);
        // Rows are filled in asynchronously, so getChildAt on an empty layout would return null;
        // the wait is for at least one child.
        PassportFixture.waitFor(() -> services.getChildCount() > 0);
        return login;
    }

    /** Taps the provider row; the broker page it opens ends on the return URL, which goes back to the screen. */
    private WebViewActivity openProvider(AuthenticatorActivity login, int row, String user) throws Exception {
        ((ViewGroup) login.findViewById(R.id.amExternalServicesLayout)).getChildAt(row).performClick();
        // The click must have started an activity for a result; its intent is used both to build
        // the page and to route the page's result back to the screen.
        ShadowActivity.IntentForResult web = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), web.intent.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web.intent).setup().get();
        passport.playBrokerPage(page, user);
        // The page's result code and intent reach the screen the way onActivityResult would
        // receive them, and that is what completes the sign-in.
        shadowOf(login).receiveResult(web.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return page;
    }

    private void assertAdded(final AuthenticatorActivity login, String name, String type) throws Exception {
        // Waits until the screen is finishing, then requires RESULT_OK and an account stored under
        // the given name with the given type.
        PassportFixture.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(type, YandexAccountManager.from(login, config).getAccount(name).getAccountType());
    }
}
