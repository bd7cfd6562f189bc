package com.yandex.auth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;

import standin.passport.BrokerPages;
import standin.passport.PassportServer;

/**
 * Test fixture of the sign-in tests: the passport stand-in (stubs/standin/passport) with the
 * library's hosts pointed at it, the library started as an app starts it, and a wait that keeps
 * the main looper running while background requests complete.
 */
public final class PassportFixture {
    /** The traffic app's client (TrafficApplication), encoded as the app passes it. */
    public static final String CLIENT_ID = "0BzjHNKT48mDW5a7hymOrXuNn/oyi7zzSb9/Szs4K3BP8gko7kcw/zX+1Q73pDGO";
    public static final String CLIENT_SECRET = "0BiyTYeW45yAUMbrh33c/K1sIrjHqR8+C2l9jcKTXunMVqnSab/rouTb0VE/oJoC";

    public final PassportServer server;
    public final BrokerPages brokerPages;

    public PassportFixture() throws Exception {
        server = PassportServer.start(new File("stubs/standin/passport/users.txt"),
                new File("stubs/standin/passport/clients.txt"));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        ConfigBuilder.setDefaultHosts(server.host(), true, server.host());
        Context app = RuntimeEnvironment.getApplication();
        brokerPages = new BrokerPages(server, Uri.parse(app.getString(R.string.broker_url)).getPath(),
                Uri.parse(app.getString(R.string.social_base_url)).getPath() + "/broker2");
    }

    /** The config the app builds (AccountSession.initialize), and the library started with it. */
    public AmConfig start(Context context) {
        AmConfig config = ConfigBuilder.getProdBuilder(context, false, AmTypes.Service.LOGIN)
                .setTheme(AmTypes.Theme.LIGHT).setClientId(CLIENT_ID).setClientSecret(CLIENT_SECRET).build();
        // The app's identifiers, given with the config: the exchange through a parcelled
        // ResultReceiver (AndroidUtils.wrapReceiver) is not delivered under Robolectric.
        config.setDeviceId("test-device").setUuid("test-uuid");
        YandexAccountManager.enableIfNecessary(context, config);
        return config;
    }

    /**
     * Plays the broker page open in the web screen as the WebView would for a user who signs in
     * at the provider (or confirms) as login: the screen's WebViewClient sees the page start, the
     * stand-in's page (BrokerPages) answers the screen's URL and POST data, its cookies go to the
     * CookieManager and its redirect reaches the WebViewClient.
     */
    public void playBrokerPage(WebViewActivity web, String login) throws Exception {
        WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.webviewPlaceholder)).getChildAt(0);
        Uri page = Uri.parse(web.getIntent().getStringExtra("url"));
        shadowOf(view).getWebViewClient().onPageStarted(view, page.toString(), null);
        if (web.isFinishing()) {
            return;
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(page.buildUpon().scheme("https")
                .encodedAuthority(server.host()).appendQueryParameter("login", login).build().toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        byte[] post = web.getIntent().getByteArrayExtra("post_data");
        if (post != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(post);
        }
        String location = connection.getHeaderField("Location");
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(location, cookie);
                }
            }
        }
        // On a device a created WebView lets CookieSyncManager.getInstance() work; Robolectric's
        // shadow needs createInstance for that.
        CookieSyncManager.createInstance(web);
        shadowOf(view).getWebViewClient().onPageStarted(view, location, null);
    }

    /** The app's own sign-in at a provider (SocialAuthenticationBundle), as the provider's SDK gives the user's token. */
    public SocialAuthentication providerSignIn(final String login) {
        return new SocialAuthentication() {
            @Override
            public boolean canAuthenticate() {
                return true;
            }

            @Override
            public void authenticate(AuthenticationListener listener) {
                listener.onSuccess(brokerPages.issueProviderToken(login));
            }
        };
    }

    public void stop() {
        server.stop();
        ConfigBuilder.setDefaultHosts(null, true, null);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
