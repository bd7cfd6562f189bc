/*
 * Drives a social or external login through a host activity. By mode, start opens a
 * cookie-fetching web view (0), a social bind page (1), an external mail auth page (2) or an
 * account picker (3). If the registry says the client id can be authenticated for this package, it
 * runs that authentication instead. onActivityResult continues by request code, and the network
 * listeners it creates call back into notifyLogin or notifyError. Those listeners read token, mode
 * and clientId, which start sets, so start must run before any result arrives.
 */
package com.yandex.auth.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.SocialAuthentication;
import com.yandex.auth.WebViewActivity;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.accountops.AccountStorage;
import com.yandex.auth.accountops.BrokerUrlBuilder;
import com.yandex.auth.accountops.ClientInfo;
import com.yandex.auth.accountops.LenientUrlQuerySanitizer;
import com.yandex.auth.accountops.RegistratorUrlBuilder;
import com.yandex.auth.accountops.SocialResponseListener;
import com.yandex.auth.authenticator.request.AuthenticatorResponse;
import com.yandex.auth.authenticator.request.SessionLoginRequest;
import com.yandex.auth.external.requests.ExternalAuthRequest;
import com.yandex.auth.external.requests.ExternalAuthResponse;
import com.yandex.auth.login.AuthToken;

import java.util.Map;

public class SocialAuthFlow {
    static final String TAG = AuthHelper.buildLogTag(SocialAuthFlow.class);
    private SocialAuthentication.AuthenticationListener authListener = new FlowAuthListener(this);
    public interface ActivityHost {
        Context getContext();
        void startActivityForResult(Intent intent, int requestCode);
        void handleIntent(Intent intent);
    }
    public interface FlowCallbacks {
        void onAuthStarted();
        void onFinish();
        void onAuthCancelled();
        void onError(String title, VolleyError errorInfo);
        void onLoggedIn(AuthToken authToken, String username, String loginType);
    }
    /**
     * Passed to the account storage only when mode 3 opens the account picker.
     */
    public int subtype;
    /**
     * scopes and extraParams are appended as query parameters only in mode 2.
     */
    public String scopes;
    public Map<String, String> extraParams;
    final AmConfig config;
    String token;
    ActivityHost host;
    private FlowCallbacks callbacks;
    int mode;
    String clientId;

    public SocialAuthFlow(ActivityHost host, AmConfig config, FlowCallbacks callbacks) {
        this.config = config;
        this.host = host;
        this.callbacks = callbacks;
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code, or an unknown
        // request code, does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The cookie-fetching web view returns a session id and the cookie's host, which a
                // session login request exchanges for a LoginInfo.
                String session_id = data.getStringExtra("session_id");
                String cookie_host = data.getStringExtra("host");

                String nativeUrl = new RegistratorUrlBuilder(config).buildUrl("social_token");
                // Drops the last character of the built social_token URL. For example, a
                // 40-character URL keeps its first 39; an empty string would throw here.
                nativeUrl = nativeUrl.substring(0, nativeUrl.length() - 1);

                SessionLoginRequest req = new SessionLoginRequest(nativeUrl, this.config,
                        session_id, cookie_host,
                        new ResultResponseListener(this),
                        new FailureErrorListener(this));
                ClientInfo.getRequestQueue().add(req);
            } else if (requestCode == 3) {
                // The confirmation web view returns a ret_path URL whose query carries the login
                // details, parsed by handleRedirect.
                handleRedirect(data.getStringExtra("ret_path"));
            } else if (requestCode == 4) {
                if (callbacks != null) {
                    callbacks.onFinish();
                }
            } else if (requestCode == 5) {
                String url = data.getStringExtra("ret_path");
                LenientUrlQuerySanitizer sanitizer = new LenientUrlQuerySanitizer();
                sanitizer.parseUrl(url);
                // task_id in ret_path names the external auth task; if getValue returns null, trim
                // throws a NullPointerException.
                String taskId = sanitizer.getValue("task_id").trim();
                ExternalAuthRequest req = ExternalAuthRequest.createOAuthRequest(config, taskId, 
                        new SocialResponseListener(this));
                ClientInfo.getRequestQueue().add(req);
            } else if (requestCode == 6) {
                // The account picker's result goes back unchanged to the host to handle.
                host.handleIntent(data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel from any launched activity reports cancellation, whatever the request code.
            if (callbacks != null) {
                callbacks.onAuthCancelled();
            }
        }
    }

    public final void start(String clientId, String token, int mode) {
        this.token = token;
        this.mode = mode;
        this.clientId = clientId;

        if (callbacks != null) {
            callbacks.onAuthStarted();
        }

        // Modes 2 and 3 always open an activity. Modes 0 and 1 open one only when no registered
        // binding can authenticate this client id for the app's package.
        if (mode == 2 || mode == 3
                || !SocialAuthenticationRegistry.isAuthenticated(config.getPackageName(), clientId)) 
        {
            final int requestCode;
            Intent intent = null;
            if (mode == 0) {
                String url = BrokerUrlBuilder.brokerFor(clientId, config.getAffinity()).buildUri("start").toString();
                intent = WebViewActivity.createFetchCookieIntent(host.getContext(), url);
                requestCode = 1;
            } else if (mode == 1) {
                BrokerUrlBuilder builder = BrokerUrlBuilder.socialBrokerFor(clientId, config.getAffinity());

                String yandexToken = token;
                Uri.Builder requestBuilder = builder.buildUri("start");
                requestBuilder.appendQueryParameter("require_auth", "1");
                requestBuilder.appendQueryParameter("yandex_token", yandexToken);
                String uri = requestBuilder.build().toString();
                intent = WebViewActivity.createSocialBindIntent(host.getContext(), uri);
                requestCode = 4;
            } else if (mode == 2) {
                BrokerUrlBuilder builder = BrokerUrlBuilder.socialBrokerFor(clientId, config.getAffinity());

                String scopes = this.scopes;
                Uri.Builder requestBuilder = builder.buildUri("start");
                requestBuilder.appendQueryParameter("scopes", scopes);
                Map<String, String> extraParams = this.extraParams;
                if (extraParams != null) {
                    for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                        requestBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                    }
                }
                String uri = requestBuilder.build().toString();
                intent = WebViewActivity.createExternalAuthIntent(host.getContext(), uri);
                requestCode = 5;
            } else if (mode == 3) {
                AccountStorage storage = AccountManagerFactory.create(host.getContext(), config);
                intent = storage.getAccountIntent(config, subtype);
                requestCode = 6;
            } else {
                requestCode = INVALID_REQUEST_CODE;
                intent = null;
            }
            host.startActivityForResult(intent, requestCode);
        } else {
            // The registry runs the authentication and later calls authListener with the provider
            // token or an error.
            SocialAuthenticationRegistry.authenticate(config.getPackageName(), this.clientId, authListener);
        }
    }

    void notifyLogin(final String login, final AuthToken authToken, final String domain) {
        String type;
        String username;
        if (mode == 2) {
            type = "external_mail";
            username = login;
        } else if (domain == null) {
            type = "login";
            username = login;
        } else {
            type = "social";
            username = String.format("%s@%s.com", login, domain);
        }

        if (callbacks != null) {
            callbacks.onLoggedIn(authToken, username, type);
        }
    }

    void notifyError(final String title, final VolleyError errorInfo) {
        if (callbacks != null) {
            callbacks.onError(title, errorInfo);
        }
    }


    private void handleRedirect(String redirect) {
        UrlQuerySanitizer sanitizer = new LenientUrlQuerySanitizer();
        sanitizer.parseUrl(redirect);
        String displayName = sanitizer.getValue("display_name");
        String x_token = sanitizer.getValue("x_token");
        String uid = sanitizer.getValue("uid");

        notifyLogin(displayName, new AuthToken(x_token, 0, null, uid), clientId);
    }
    private static final int INVALID_REQUEST_CODE = 0;

    /**
     * A 303 response with a Location header is treated as a login redirect and parsed. Any other
     * error, including a null one, goes to the error callback.
     */
    public static void onError(SocialAuthFlow flow, VolleyError error) {
        if (error != null && error.networkResponse != null) {
            NetworkResponse resp = error.networkResponse;
            if (resp.statusCode == 303 && resp.headers.containsKey("Location")) {
                flow.handleRedirect(resp.headers.get("Location"));
                return;
            }
        }

        flow.notifyError(null, error);
    }
    /**
     * The response's error description becomes the error title, with no Volley error attached.
     */
    public static void onSocialResult(SocialAuthFlow flow, AuthenticatorResponse req) {
        flow.notifyError(req.errorDescription, null);
    }
    public static void onExternalResult(SocialAuthFlow flow, ExternalAuthResponse response) {
        // The response email becomes the username; because start set mode 2 for this route, the
        // type is external_mail.
        flow.notifyLogin(response.email, response.getAuthToken(), null);
    }
}
