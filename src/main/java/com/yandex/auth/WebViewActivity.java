/*
 * Shows a web page in a WebView and reacts to the URLs it navigates to. The static factories build
 * an intent carrying the start URL, an optional POST body, a request type and regex patterns built
 * from the social_retpath string resource. initFromIntent turns those patterns into an ordered
 * handler list and loads the page. PatternWebViewClient passes each page start to the first
 * handler whose pattern matches. The WebView is created once and reattached after configuration
 * changes, so the page is loaded and cookies are wiped only at the start of the flow.
 */
package com.yandex.auth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.yandex.auth.base.AmActivity;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.PatternHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class WebViewActivity extends AmActivity {
  static final String TAG = AndroidUtils.buildLogTag(WebViewActivity.class);
  private FrameLayout webViewContainer;
  private WebView webView;

  /**
   * Taken from the "request_code" extra; it stays UNKNOWN when that extra is absent or the intent
   * carries a data URI.
   */
  RequestType requestType = RequestType.UNKNOWN;

  /**
   * Handlers are checked in insertion order and only the first match fires, so with the factory
   * intents a success match wins over the failure and exit patterns.
   */
  protected List<PatternHandler> patternHandlers = new LinkedList<PatternHandler>();
  private PatternHandler.PatternCallback successHandler = new AuthHelper(WebViewActivity.this);
  private PatternHandler.PatternCallback failureHandler = new WebViewFinishListener(this);

  final class PatternWebViewClient extends WebViewClient {
    private WebViewActivity activity = WebViewActivity.this;

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning false lets the WebView load every navigation itself; the patterns are checked in
      // onPageStarted instead.
      return false;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      for (final PatternHandler handler : activity.patternHandlers) {
        // matches() needs the whole URL to fit, so a success URL must begin with the retpath text.
        // For example, retpath + "?status=ok" matches the success pattern, while retpath +
        // "?status=error" matches only the failure pattern.
        if (handler.pattern.matcher(url).matches()) {
          handler.callback.onUrlLoaded(url);
          break;
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initFromIntent();
  }

  /**
   * Runs from onCreate and again after each configuration change, so it must cope with an existing
   * webView and with handlers already in the list.
   */
  private void initFromIntent() {
    final Intent intent = getIntent();
    WebViewClient webViewClient = null;
    String url = null;
    byte[] postData = null;

    if (intent != null) {
      url = intent.getDataString();
      Bundle extras = intent.getExtras();

      // Without a data URI the URL and the patterns come from the extras
      if (url == null && extras != null) {
        url = extras.getString("url");
        postData = extras.getByteArray("post_data");
        // Clearing first keeps a second pass from adding the handlers from the same extras twice.
        patternHandlers.clear();
        addPatternFromExtras(extras, "success_pattern", successHandler);
        addPatternFromExtras(extras, "failure_pattern", failureHandler);
        addPatternFromExtras(extras, "exit_pattern", failureHandler);

        if (extras.containsKey("request_code")) {
          requestType = (RequestType)extras.getSerializable("request_code");
        }

        webViewClient = new PatternWebViewClient();
      }

      // When no pattern is given, the catch-all ".*" sends every page start seen by
      // PatternWebViewClient to successHandler.
      if (patternHandlers.size() == 0) {
        addPattern(".*", successHandler);
      }

      if (url != null) {
        // An intent with a data URI gets a plain WebViewClient, so no pattern checks run for it.
        if (webViewClient == null) {
          webViewClient = new WebViewClient();
        }

        webViewContainer = (FrameLayout)findViewById(R.id.webviewPlaceholder);
        // Only the flow's start clears the cookies; a configuration change keeps its web view.
        final boolean flowStart = webView == null;

        if (webView == null) {
          // Create new web view and load URL
          webView = new WebView(this);
          webView.setWebViewClient(webViewClient);
          WebSettings webSettings = webView.getSettings();
          webSettings.setJavaScriptEnabled(true);
          webSettings.setAllowFileAccess(false);
          if (AndroidUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
              webSettings.setAllowContentAccess(false);
          }
          if (AndroidUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
              webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
              CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
          }

          // A POST body from the extras makes the first load go through postUrl; the confirm-login
          // intents carry one.
          if (postData == null) {
            webView.loadUrl(url);
          } else {
            webView.postUrl(url, postData);
          }
        }

        // Runs on every pass: after a configuration change, the same WebView, detached in
        // onConfigurationChanged, is added to the newly inflated container.
        webViewContainer.addView(webView);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          CookieSyncManager.createInstance(this);
        }
        if (flowStart) {
          CookieManager.getInstance().removeAllCookie();
        }
      }
    }
  }

  private void addPatternFromExtras(Bundle extras, String extraKey, PatternHandler.PatternCallback callback) {
    String pattern = extras.getString(extraKey);
    if (pattern != null) {
      addPattern(pattern, callback);
    }
  }

  private void addPattern(String patterString, PatternHandler.PatternCallback handler) {
    Pattern pattern = Pattern.compile(patterString);
    patternHandlers.add(new PatternHandler(pattern, handler));
  }

  @Override
  public final int getLayoutId() {
    return R.layout.am_webview;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfiguration) {
    // The view must leave the old container before setContentView replaces the layout, because
    // adding a view that still has a parent throws.
    if (webView != null) {
      webViewContainer.removeView(webView);
    }
    super.onConfigurationChanged(newConfiguration);
    setContentView(R.layout.am_webview);
    initFromIntent();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) webView.saveState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (webView != null) webView.restoreState(savedInstanceState);
  }

  public static Intent createFetchCookieIntent(Context context, String url) {
    return buildIntent(context, url, RequestType.FETCH_COOKIE);
  }

  public static Intent createSocialBindIntent(Context context, String url) {
    return buildIntent(context, url, RequestType.SOCIAL_BIND);
  }

  public static Intent createExternalAuthIntent(Context context, String url) {
    return buildIntent(context, url, RequestType.EXTERNAL_AUTHENTICATION);
  }

  public static Intent createConfirmLoginIntent(Context context, String url, byte[] postData) {
    // The exit pattern matches any URL with no "broker2/" anywhere in it. Because it is checked
    // after the success and failure patterns, such a URL goes to failureHandler unless a retpath
    // pattern matched first.
    return buildIntentWithPostData(context, url, postData, RequestType.CONFIRM_LOGIN, "^((?!broker2/).)*$");
  }

  public static Intent createConfirmLoginIntentWithoutAuth(Context context, String url, byte[] postData) {
    // Same, but the exit pattern matches any URL that does not contain "/auth".
    return buildIntentWithPostData(context, url, postData, RequestType.CONFIRM_LOGIN, "^((?!/auth).)*$");
  }

  private static Intent buildIntentWithPostData(Context context, String url, byte[] postData,
      RequestType requestType, String exitPattern) {
    final Intent intent = buildIntent(context, url, requestType);
    intent.putExtra("post_data", postData);
    intent.putExtra("exit_pattern", exitPattern);
    return intent;
  }


  private static Intent buildIntent(Context context, String url, RequestType requestType) {
    // Both patterns begin with the social_retpath string used as a regex. The failure pattern uses
    // a negative lookahead, so status=ok goes to success and any other value, such as
    // status=cancel, goes to failure.
    String successPattern = context.getString(R.string.social_retpath) + ".*status=ok.*";
    String failurePattern = context.getString(R.string.social_retpath) + ".*status=(?!ok).*";

    Intent intent = new Intent(context, WebViewActivity.class);
    intent.putExtra("url", url);
    intent.putExtra("success_pattern", successPattern);
    intent.putExtra("failure_pattern", failurePattern);
    intent.putExtra("request_code", requestType);

    return intent;
  }

  public enum RequestType {
    FETCH_COOKIE, CONFIRM_LOGIN, UNKNOWN, SOCIAL_BIND, EXTERNAL_AUTHENTICATION
  }
}
