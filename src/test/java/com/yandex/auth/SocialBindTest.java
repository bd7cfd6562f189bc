/*
 * Robolectric tests for binding a social provider profile to an account that is already signed in.
 * setUp points broker requests at the fixture's passport server, starts it and adds test.user, and
 * each test then opens SocialBindActivity with an intent from getSocialBindIntent. confirmBinding
 * plays the broker page in a separate WebViewActivity and returns that screen's result to the bind
 * screen, whose result code the tests then check. The interceptor reads the static host field on
 * network threads, so the field is volatile.
 */
package com.yandex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.network.PinningManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialBindTest {
    /** The passport stand-in of the running test, where the broker's requests are sent. */
    private static volatile String standInHost;

    private PassportFixture passport;
    private AmConfig config;
    private YandexAccountManagerContract accounts;

    @Before
    public void setUp() throws Exception {
        // initDebugMode can be installed only once per process; the IllegalStateException means an
        // earlier test installed it, and because toStandIn reads the static host on every request,
        // the current server is still used.
        try {
            // The library's debug interceptor sends the broker's requests (bind_by_token) to the stand-in.
            PinningManager.initDebugMode(SocialBindTest::toStandIn);
        } catch (IllegalStateException builtByAnEarlierTest) {
        }
        passport = new PassportFixture();
        // The host is set before start, so any request made during start is already rewritten to
        // this test's server.
        standInHost = passport.server.host();
        config = passport.start(RuntimeEnvironment.getApplication());
        accounts = YandexAccountManager.from(RuntimeEnvironment.getApplication(), config);
        // test.user is added in every test, so each binding has an account with a valid x-token.
        accounts.addAccount(new AccountRecord("test.user", passport.server.issueXToken("test.user"), "login", "1001",
                config.getAffinity()));
    }

    @After
    public void tearDown() {
        passport.stop();
    }

    @Test
    public void brokerPageBindsTheProfile() throws Exception {
        // With the "gg" provider the bind screen opens a broker page whose URL carries
        // require_auth=1.
        SocialBindActivity bind = confirmBinding("gg", "require_auth=1");
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

        // an account whose token is refused: the error is shown and nothing is bound
        accounts.addAccount(new AccountRecord("second.user", "xt-unknown", "login", "1002", config.getAffinity()));
        final SocialBindActivity refused = Robolectric.buildActivity(SocialBindActivity.class,
                accounts.getSocialBindIntent("second.user", "gg", config)).setup().get();
        // The refused bind screen finishes on its own, so the test waits for that instead of
        // playing a page.
        PassportFixture.waitFor(refused::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals(refused.getString(R.string.am_error_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appsOwnProviderBindsByToken() throws Exception {
        // With an app-side SocialAuthentication registered for "vk", binding goes through
        // /bind_by_token with the provider token instead of a broker sign-in.
        SocialAuthenticationBundle.register("vk", passport.providerSignIn("test.user"));
        SocialBindActivity bind = confirmBinding("vk", "/bind_by_token");
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

        // a provider token the broker refuses: the binding ends instead of waiting
        SocialAuthenticationBundle.register("vk", new SocialAuthentication() {
            @Override
            public boolean canAuthenticate() {
                return true;
            }

            @Override
            public void authenticate(AuthenticationListener listener) {
                listener.onSuccess("provider-expired");
            }
        });
        final SocialBindActivity refused = Robolectric.buildActivity(SocialBindActivity.class,
                accounts.getSocialBindIntent("test.user", "vk", config)).setup().get();
        PassportFixture.waitFor(refused::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }

    /** Opens the bind screen for test.user as an app does, and plays the broker page it opens. */
    private SocialBindActivity confirmBinding(String provider, String brokerPage) throws Exception {
        final SocialBindActivity bind = Robolectric.buildActivity(SocialBindActivity.class,
                accounts.getSocialBindIntent("test.user", provider, config)).setup().get();
        // The web screen is started asynchronously, so the test waits until an activity start for
        // a result has been recorded.
        PassportFixture.waitFor(() -> shadowOf(bind).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult web = shadowOf(bind).getNextStartedActivityForResult();
        // The "url" extra is checked against the expected page fragment before the page is played.
        assertTrue(web.intent.getStringExtra("url").contains(brokerPage));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web.intent).setup().get();
        passport.playBrokerPage(page, "test.user");
        // receiveResult hands the web screen's result code and data to the bind screen's
        // onActivityResult, as the system would when that screen closes.
        shadowOf(bind).receiveResult(web.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(bind.isFinishing());
        return bind;
    }

    private static okhttp3.Response toStandIn(Interceptor.Chain chain) throws IOException {
        okhttp3.Request request = chain.request();
        if (request.url().host().endsWith(".sso.example")) {
            HttpUrl standIn = HttpUrl.get("https://" + standInHost + "/");
            // Host and port are replaced while the scheme, path and query of the original URL are
            // kept.
            request = request.newBuilder().url(request.url().newBuilder().host(standIn.host()).port(standIn.port()).build()).build();
        }
        return chain.proceed(request);
    }
}
