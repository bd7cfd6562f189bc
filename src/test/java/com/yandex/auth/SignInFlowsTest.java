/*
 * Robolectric tests that drive the library's sign-in flows against the passport server that
 * PassportFixture starts for each test. setUp starts the fixture, takes the AmConfig it returns
 * and binds an account manager to that config, and tearDown stops the server again. Most tests
 * build their own activities or futures from these three fields. Asynchronous replies are awaited
 * with PassportFixture.waitFor, either on a future's isDone or on a view condition, before any
 * result is read. The flows covered are the broker web screen, the account gallery, cookie
 * sign-in, payment tokens, auth URLs, the themed login screen and the debug report dialog.
 */
package com.yandex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.ui.view.AccountGalleryView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The runner simulates activities, the main looper and system services in the JVM; the plain
 * Application in Config means no application subclass of the library is created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInFlowsTest {
    /**
     * Created fresh in setUp and stopped in tearDown, so the server started for one test is shut
     * down before the next test begins.
     */
    private PassportFixture passport;
    /**
     * Several tests change fields of its inner config (theme, payment client) before using it;
     * those changes do not reach other tests because setUp builds a new one.
     */
    private AmConfig config;
    private YandexAccountManagerContract accounts;

    @Before
    public void setUp() throws Exception {
        passport = new PassportFixture();
        // start must run before the manager is built, because the manager is bound to the config
        // that start returns.
        config = passport.start(RuntimeEnvironment.getApplication());
        accounts = YandexAccountManager.from(RuntimeEnvironment.getApplication(), config);
    }

    @After
    public void tearDown() {
        passport.stop();
    }

    @Test
    public void webPageRefusedOrLeftIsCancelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The broker URL comes from string resources, so the page address matches what the library
        // itself would load.
        String broker = context.getString(R.string.broker_url) + "/start?retpath=" + context.getString(R.string.social_retpath);
        WebViewActivity refused = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createFetchCookieIntent(context, broker)).setup().get();
        // Playing the broker page as "nobody" is expected to end in a refusal, after which the
        // screen finishes with RESULT_CANCELED rather than waiting.
        passport.playBrokerPage(refused, "nobody");
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        // the confirm page left for a page outside the broker: the exit pattern closes the screen
        WebViewActivity left = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createConfirmLoginIntent(context, "https://social.sso.example/broker2/confirm", new byte[0]))
                .setup().get();
        // The WebView is created at runtime as the first child of the placeholder group, so the
        // test reaches it through getChildAt(0) instead of by id.
        android.webkit.WebView view = (android.webkit.WebView) ((android.view.ViewGroup) left.findViewById(R.id.webviewPlaceholder)).getChildAt(0);
        // Calling the client's onPageStarted directly with an address outside the broker runs the
        // screen's exit check without loading any page.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://portal.sso.example/", null);
        assertTrue(left.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
    }

    @Test
    public void turningTheWebPageKeepsTheCookiesOfItsFlow() {
        Context context = RuntimeEnvironment.getApplication();
        String broker = context.getString(R.string.broker_url) + "/start";
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createFetchCookieIntent(context, broker)).setup();
        // The cookie is set after setup, so it belongs to a flow that is already in progress when
        // the configuration changes.
        CookieManager.getInstance().setCookie(broker, "Session_id=mid-flow");
        Configuration landscape = new Configuration(context.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating goes through the controller's configuration-change path; the assertion then
        // checks that CookieManager still holds the cookie for the broker URL.
        page.configurationChange(landscape);
        assertTrue(CookieManager.getInstance().getCookie(broker).contains("Session_id=mid-flow"));
    }

    @Test
    public void galleryScrolledAgainSettlesOnceOnTheLastItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AccountGalleryView gallery = new AccountGalleryView(activity);
        LinearLayout row = new LinearLayout(activity);
        // Five children of 100 pixels each make a row 500 pixels wide, inside a gallery that is
        // 400 pixels wide.
        for (int i = 0; i < 5; i++) {
            row.addView(new View(activity), new LinearLayout.LayoutParams(100, 100));
        }
        gallery.addView(row);
        // Cover mode is switched off before the listener is set and the view is laid out.
        gallery.setEnableCoverMode(false);
        final List<Integer> settled = new ArrayList<Integer>();
        gallery.setListener(new AccountGalleryView.ScrollListener() {
            @Override
            public void onIndexChanged(int newIndex) {
            }

            @Override
            public void onIndexSettled(int trueIndex) {
                // The scroll offset is recorded rather than the index, so the assertion checks the
                // exact position where the gallery settled.
                settled.add(gallery.getScrollX());
            }
        });
        activity.setContentView(gallery, new ViewGroup.LayoutParams(400, 100));
        // Idling for 100 ms lets the first layout pass run, so the item positions exist before any
        // scroll starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        gallery.smoothScrollToItem(4);
        // a second item is chosen while the scroll to the first is still running
        gallery.smoothScrollToItem(1);
        // One second of looper time lets the remaining smooth scroll finish; the one-entry list
        // shows that the interrupted scroll to item 4 never reported settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // item 1 is centred at scrollX 100 (padding 150 + 100 + 50 - 400 / 2)
        assertEquals(Arrays.asList(100), settled);
    }

    @Test
    public void sessionCookieAddsTheAccount() throws Exception {
        // issueSession registers a session for second.user on the server, and the returned value
        // is passed as the cookie for host "localhost".
        Future<Bundle> reply = accounts.authorizeByCookie("localhost", passport.server.issueSession("second.user"), config, null);
        PassportFixture.waitFor(reply::isDone);
        assertEquals("second.user", reply.get().getString(AccountManager.KEY_ACCOUNT_NAME));
        // A successful cookie sign-in also stores the account, not just returning its name.
        assertNotNull(accounts.getAccount("second.user"));

        // An unknown session is reported inside the reply bundle as KEY_ERROR_CODE, so get()
        // returns normally instead of throwing.
        Future<Bundle> refused = accounts.authorizeByCookie("localhost", "session-unknown", config, null);
        PassportFixture.waitFor(refused::isDone);
        assertTrue(refused.get().containsKey(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void paymentTokenIsFetchedOnceThenCached() throws Exception {
        // the payment has a client of its own; the user is signed in to the app too
        config.config.mPaymentClientId = "payment-client";
        // The payment client id and secret are set on the inner config before any token request,
        // so the payment calls use them.
        config.config.mPaymentClientSecret = "payment-secret";
        // The record holds the name, an x-token issued by the server, the type "login", the uid
        // "1001" and the config's affinity.
        AccountRecord account = new AccountRecord("test.user", passport.server.issueXToken("test.user"), "login", "1001",
                config.getAffinity());
        accounts.addAccount(account);
        // The app's own auth token is fetched first, so the test can show later that the payment
        // token differs from it.
        AccountManagerFuture<Bundle> app = accounts.getAuthToken(account, null, config);
        PassportFixture.waitFor(app::isDone);
        String appToken = app.getResult().getString(AccountManager.KEY_AUTHTOKEN);

        Future<Bundle> first = accounts.getPaymentToken(new Credentials("test.user").withPassword("secret-1"), null, config);
        PassportFixture.waitFor(first::isDone);
        String token = first.get().getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(token);
        assertNotEquals(appToken, token);

        // The second call carries no password and still returns the same token, which shows the
        // first payment token was stored and reused.
        Future<Bundle> cached = accounts.getPaymentToken(new Credentials("test.user"), null, config);
        PassportFixture.waitFor(cached::isDone);
        assertEquals(token, cached.get().getString(AccountManager.KEY_AUTHTOKEN));

        // second.user has no account in this test; the reply is expected to carry error code 600.
        Future<Bundle> none = accounts.getPaymentToken(new Credentials("second.user"), null, config);
        PassportFixture.waitFor(none::isDone);
        assertEquals(600, none.get().getInt(AccountManager.KEY_ERROR_CODE));

        // a wrong captcha answer hands back the next captcha
        Future<Bundle> asked = accounts.getPaymentToken(new Credentials("captcha.user").withPassword("secret-3"), null, config);
        PassportFixture.waitFor(asked::isDone);
        Future<Bundle> wrong = accounts.getPaymentToken(new Credentials("captcha.user").withPassword("secret-3")
                .withCaptchaKey(asked.get().getString("captchaKey")).withCaptchaAnswer("0000"), null, config);
        PassportFixture.waitFor(wrong::isDone);
        // A wrong answer to that key is expected to give code 302 together with a new captchaKey
        // to ask the user.
        assertEquals(302, wrong.get().getInt(AccountManager.KEY_ERROR_CODE));
        assertNotNull(wrong.get().getString("captchaKey"));
    }

    @Test
    public void authUrlOpensATrackOfTheAccount() throws Exception {
        accounts.addAccount(new com.yandex.auth.accountops.AccountRecord("test.user",
                passport.server.issueXToken("test.user"), "login", "1001", config.getAffinity()));
        // a blocking call: made off the main thread, whose looper delivers the answer
        java.util.concurrent.FutureTask<String> url = new java.util.concurrent.FutureTask<String>(
                () -> accounts.getAuthUrl(config, "test.user", "https://localhost/ret", null));
        // The task runs on its own thread while waitFor keeps the test thread free; url.get() then
        // returns the string or rethrows what getAuthUrl threw.
        new Thread(url).start();
        PassportFixture.waitFor(url::isDone);
        // The expected URL is the passport base from resources followed by the session path with a
        // track id that starts with "track-".
        assertTrue(url.get().startsWith(RuntimeEnvironment.getApplication().getString(R.string.am_url_passport)
                + "auth/session/?track_id=track-"));
    }

    @Test
    public void musicScreenOpensProvidersAndYandexLogin() throws Exception {
        // The theme is set before the activity is built, so the login screen is created with the
        // music layout and its provider buttons.
        config.config.mTheme = AmTypes.Theme.MUSIC;
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, addAccountIntent()).setup().get();
        final View google = login.findViewById(R.id.btn_music_gp);
        // The button becomes visible only after the screen has finished loading, so the test waits
        // on its visibility before clicking.
        PassportFixture.waitFor(() -> google.getVisibility() == View.VISIBLE);
        google.performClick();
        // The provider button starts WebViewActivity for a result; only the class name of the
        // started intent is checked.
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());

        login.findViewById(R.id.btn_music_ynd).performClick();
        // Idling the looper lets the screen change posted by the click run before the lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the click, the Yandex button is no longer found among the activity's views, so the
        // screen has moved on from the music layout.
        assertNull(login.findViewById(R.id.btn_music_ynd));
    }

    @Test
    public void debugLogoCopiesAndSendsTheReport() throws Exception {
        final AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, addAccountIntent()).setup().get();
        tapLogo(login);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ClipboardManager clipboard = (ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy runs asynchronously, so the test waits for the clipboard to have a primary clip
        // before reading its text.
        PassportFixture.waitFor(() -> clipboard.hasPrimaryClip());
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("\"libVersion\""));

        tapLogo(login);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Sending is also asynchronous; the test waits until some activity start has been
        // recorded.
        PassportFixture.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
        // does, so the send intent is read from that extra.
        Intent send = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\"libVersion\""));
    }

    /** The report dialog opens on the fifth tap on the logo (ReportClickListener). */
    private static void tapLogo(Activity activity) {
        // Clicks run synchronously, so after the loop the report dialog is the latest
        // ShadowAlertDialog.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.am_logo).performClick();
        }
    }

    private Intent addAccountIntent() {
        Intent intent = new Intent("com.yandex.intent.ADD_ACCOUNT");
        // The config is written into the intent's extras, because AuthenticatorActivity reads its
        // config from the intent that starts it.
        ConfigBuilder.putToIntent(config, intent);
        return intent;
    }
}
