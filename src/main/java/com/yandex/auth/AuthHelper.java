/*
 * Gathers static helpers for the account screens and authenticator, plus a URL callback for a web
 * view activity. When a watched URL loads, an instance reads the session cookies, or takes the
 * loaded URL itself, and finishes its activity with those values as the result. The static members
 * build the result and error bundles sent back through AccountManager, and they parse stored
 * account data, whose optional four-character prefix picks the serializer. They also clear the
 * saved registration form, pick a theme provider and handle small view and text chores.
 * Process-wide state lives in public static fields and a weakly held current activity.
 */
package com.yandex.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.yandex.android.analytics.Reporter;
import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;
import com.yandex.auth.analytics.AnalyticsData;
import com.yandex.auth.analytics.AnalyticsIdentifiers;
import com.yandex.auth.analytics.AnalyticsReceivers;
import com.yandex.auth.analytics.AnalyticsWaiter;
import com.yandex.auth.authenticator.AuthResult;
import com.yandex.auth.config.AuthAppConfig;
import com.yandex.auth.data.DataSerializer;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.data.impl.ExtraValueImpl;
import com.yandex.auth.data.impl.JsonSerializer;
import com.yandex.auth.data.impl.LazyExtraData;
import com.yandex.auth.data.impl.MapExtraData;
import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.sync.database.AccountsDatabase;
import com.yandex.auth.ui.providers.ThemeProvider;
import com.yandex.auth.ui.providers.impl.DarkThemeProvider;
import com.yandex.auth.ui.providers.impl.LightThemeProvider;
import com.yandex.auth.ui.providers.impl.MusicThemeProvider;
import com.yandex.auth.ui.providers.impl.MusicUaThemeProvider;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.AuthCodes;
import com.yandex.auth.util.ContextHolder;
import com.yandex.auth.util.PatternHandler;
import com.yandex.auth.util.ShowMessageRunnable;
import com.yandex.auth.util.UrlClickSpan;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Instances serve as the pattern callback for one web view activity and read that activity's
 * request type to choose what result to return.
 */
public final class AuthHelper implements PatternHandler.PatternCallback {
    /**
     * Shared across the process and assigned from outside this class; nothing here reads it.
     */
    public static StartupClientIdentifierProvider startupIdentifierProvider;
    /**
     * When this stays null, getResultReceiver falls back to the default analytics receiver.
     */
    public static ResultReceiver resultReceiver;
    public static Reporter analyticsReporter;

    /**
     * Held weakly so a finished activity can still be garbage collected; reads then return null.
     */
    private static WeakReference<Activity> currentActivity;

    private WebViewActivity webViewActivity;

    AuthHelper(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    @Override
    public void onUrlLoaded(final String pRetUrl) {
        if (webViewActivity.requestType == WebViewActivity.RequestType.FETCH_COOKIE
                || webViewActivity.requestType == WebViewActivity.RequestType.UNKNOWN) {
            // Flushes pending cookies so the CookieManager read below sees the ones the page just
            // set.
            CookieSyncManager.getInstance().sync();

            String cookies = CookieManager.getInstance().getCookie(pRetUrl);
            if (cookies != null) {
                String sessionId = getCookieValue(cookies, "Session_id");
                String sslSessionId = getCookieValue(cookies, "sessionid2");

                String domain = Uri.parse(pRetUrl).getHost();
                String[] domainParts = domain.split("\\.");
                if (domainParts.length >= 2) {
                    // Keeps only the last two host labels, so "login.example.com" becomes
                    // "example.com"; hosts with fewer than two labels stay as they are.
                    domain = domainParts[domainParts.length - 2] + "." + domainParts[domainParts.length - 1];
                }

                if (sessionId != null) {
                    // Wipes all web view cookies once the session has been captured, so the
                    // session values leave only through the result bundle.
                    CookieManager.getInstance().removeAllCookie();

                    webViewActivity.findViewById(R.id.webviewPlaceholder).setVisibility(View.INVISIBLE);

                    Bundle extraData = new Bundle();
                    extraData.putString("session_id", sessionId);
                    // May be null when "sessionid2" is absent; only "Session_id" is required to
                    // finish.
                    extraData.putString("ssl_session_id", sslSessionId);
                    extraData.putString("host", domain);

                    webViewActivity.setResult(Activity.RESULT_OK, new Intent().putExtras(extraData));
                    webViewActivity.finish();
                }
            }
        } else if (webViewActivity.requestType != WebViewActivity.RequestType.UNKNOWN) {
            Bundle extraData = new Bundle();
            extraData.putString("ret_path", pRetUrl);

            webViewActivity.setResult(Activity.RESULT_OK, new Intent().putExtras(extraData));
            webViewActivity.finish();
        }
    }

    /**
     * Splits on ';' and then on the first '=', comparing names trimmed and case-insensitively, and
     * returns the first match untrimmed. For "a=1; Session_id=x=y" and "session_id" it returns
     * "x=y"; with no match it returns null.
     */
    private static String getCookieValue(String cookies, String name) {
        for (String s : cookies.split(";")) {
            final String[] parts = s.split("=", 2);
            if (parts.length == 2 && parts[0].trim().equalsIgnoreCase(name)) {
                return parts[1];
            }
        }

        return null;
    }

    /**
     * Throws an IllegalStateException, chaining cause when there is one, if throwException is set;
     * otherwise it only logs at error level.
     */
    public static void logOrThrow(String tag, String message, boolean throwException, Exception cause) {
        if (throwException) {
            if (cause != null) {
                throw new IllegalStateException(message, cause);
            } else {
                throw new IllegalStateException(message);
            }
        } else {
            Log.e(tag, message, cause);
        }
    }

    /**
     * Takes the package name from the intent data's scheme-specific part and compares its
     * signature with this app's. It returns true on a match, or when that package is not installed
     * and returnTrueIfWrongSignature is set. Missing data yields false.
     */
    public static boolean hasMatchingSignature(Context context, Intent intent, boolean returnTrueIfWrongSignature) {
        boolean result = false;

        Uri data = intent.getData();
        if (data != null && data.getSchemeSpecificPart() != null) {
            String appPackage = data.getSchemeSpecificPart();
            int checkResult = context.getPackageManager().checkSignatures(context.getPackageName(), appPackage);
            result = checkResult == PackageManager.SIGNATURE_MATCH
                    || (checkResult == PackageManager.SIGNATURE_UNKNOWN_PACKAGE && returnTrueIfWrongSignature);
        }

        return result;
    }

    /**
     * Class.forName also runs the class's static initializer when the class is found.
     */
    public static boolean isClassAvailable(String className){
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    public static Activity getCurrentActivity() {
        // Returns null both before any activity is set and after the stored one has been
        // collected.
        return currentActivity != null ? currentActivity.get() : null;
    }

    public static ResultReceiver getResultReceiver() {
        if (resultReceiver == null) {
            return AnalyticsReceivers.getDefaultReceiver();
        }
        return resultReceiver;
    }

    public static AnalyticsData fetchAnalyticsData(ResultReceiver receiverData)
            throws InterruptedException, TimeoutException {
        AnalyticsWaiter waiter = new AnalyticsWaiter();
        AnalyticsIdentifiers ids = AnalyticsIdentifiers.getInstance();
        ids.listeners.add(new WeakReference<>(waiter));
        Bundle extra = new Bundle();
        extra.putParcelable("receiver", AndroidUtils.wrapReceiver(ids));
        receiverData.send(AnalyticsReceivers.REQUEST_IDENTIFIERS, extra);

        return waiter.await(5, TimeUnit.SECONDS);
    }

    public static Bundle createErrorBundle(int errorCode, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
        bundle.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        return bundle;
    }

    public static Bundle buildAccountBundle(AuthResult result) {
        // The numeric error code comes from the message text; certificate data is attached under
        // KEY_USERDATA only when parsing returns a non-null array.
        String error = result.errorMessage;
        int code = AuthCodes.toErrorCode(error);

        X509Certificate[] certificates = AndroidUtils.parseCertificates(result.certificateData);

        Bundle bundle = createErrorBundle(code, error);

        if (certificates != null) {
            bundle.putSerializable(AccountManager.KEY_USERDATA, certificates);
        }

        return bundle;
    }

    public static Bundle createAuthBundle(String name, String type, String authToken) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, type);
        return bundle;
    }

    public static ExtraDataBase.ExtraValue createAccountValue(long version, String value) {
        return new ExtraValueImpl(version, value);
    }

    public static ExtraDataBase createAccountData(String value) {
        return new LazyExtraData(value);
    }

    public static ExtraDataBase deserializeAccountData(String value) {
        // A null value yields empty map-backed data. A value starting with '@' must carry a
        // four-character serializer code such as "@jsn", which is stripped before parsing; any
        // other value is parsed as JSON. Any exception along the way, including a short '@' code,
        // yields an empty map-backed data object instead of propagating.
        ExtraDataBase data;
        try {
            DataSerializer serializer;
            String sValue = value;
            if (value == null) {
                serializer = new JsonSerializer();
            } else if (value.startsWith("@") && value.length() >= 4) {
                String code = value.substring(0, 4);
                if ("@jsn".equals(code)) {
                    serializer = new JsonSerializer();
                } else {
                    serializer = null;
                }
            } else {
                serializer = new JsonSerializer();
            }
            if (value == null) {
                data = createEmptyAccountData();
            } else {
                if (value.startsWith("@")) {
                    if (value.length() < 4) {
                        throw new DataSerializer.InvalidCodeException("Serializator code must be length of 4");
                    }
                    sValue = value.substring(4, value.length());
                }
                data = serializer.deserialize(sValue);
            }
        } catch (Exception e) {
            data = new MapExtraData(new HashMap<String, ExtraDataBase.ExtraValue>());
        }

        return data;
    }

    public static ExtraDataBase accountDataFromMap(Map<String, ExtraDataBase.ExtraValue> map) {
        return new MapExtraData(map);
    }

    public static ExtraDataBase createEmptyAccountData() {
        return accountDataFromMap(new HashMap<String, ExtraDataBase.ExtraValue>());
    }

    public static SharedPreferences getRegistrationPreferences() {
        return ContextHolder.getContext().getSharedPreferences("registration_data",
                Context.MODE_PRIVATE);
    }

    /**
     * Removes every saved registration field in one commit, then clears the two stored lists
     * through RegistrationManager, which writes separately.
     */
    public static void clearRegistrationForm() {
        SharedPreferences preferences = getRegistrationPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove("registration.form.language");
        editor.remove("registration.form.display_language");
        editor.remove("registration.form.country");
        editor.remove("registration.form.first_name");
        editor.remove("registration.form.last_name");
        editor.remove("registration.form.service");
        editor.remove("registration.form.login");
        editor.remove("registration.form.login.suggested");
        editor.remove("registration.form.password");
        editor.remove("registration.form.retype_password");
        editor.remove("registration.form.recovery.type");
        editor.remove("registration.form.question");
        editor.remove("registration.form.question.code");
        editor.remove("registration.form.question.custom");
        editor.remove("registration.form.phone");
        editor.remove("registration.form.phone.code");
        editor.remove("registration.form.answer");
        editor.remove("registration.form.captcha.key");
        editor.remove("registration.form.captcha.response");
        editor.remove("registration.form.recovery.type");
        editor.remove("registration.form.track_id");

        editor.commit();

        RegistrationManager.removeList(preferences, "registration.form.login.suggestions");
        RegistrationManager.removeList(preferences, "registratinon.form.hint.questions");
    }

    public static Uri getAccountsUri() {
        return AccountUtils.appendPath(AccountsDatabase.getContentUri(), "account");
    }

    public static ThemeProvider createUiProvider(Context context, AuthAppConfig config) {
        // A null config uses the DEFAULT theme; any theme other than the three named below gets
        // the light provider.
        AmTypes.Theme theme = config == null ? AmTypes.Theme.DEFAULT : config.getTheme();
        return theme == AmTypes.Theme.MUSIC_UA ? new MusicUaThemeProvider(context)
                : theme == AmTypes.Theme.MUSIC ? new MusicThemeProvider(context)
                : theme == AmTypes.Theme.DARK ? new DarkThemeProvider(context)
                : new LightThemeProvider(context);
    }

    public static String buildLogTag(Class<?> clazz) {
        return "[YandexAccountManager].[" + clazz.getSimpleName() + "]";
    }

    public static boolean isPhoneNumber(String value) {
        // Only the leading '+' is checked, so "+abc" counts and a number without '+' does not.
        return value != null && value.startsWith("+");
    }

    public static boolean hasPhoneStatePermission(PackageManager packageManager, String packageName) {
        return packageManager.checkPermission(android.Manifest.permission.READ_PHONE_STATE,
                packageName) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showMessageOnUiThread(Activity activity, String message) {
        if (activity != null && message != null) {
            activity.runOnUiThread(new ShowMessageRunnable(activity, message));
        }
    }

    public static void saveTextTag(View view) {
        // Stores the current text under the am_saved_text_hash tag as the baseline for
        // hasTextChanged; views that are not TextViews are ignored.
        if (view instanceof TextView) view.setTag(R.id.am_saved_text_hash, ((TextView) view).getText().toString());
    }

    public static void clearTextTag(View view) {
        if (view instanceof TextView) view.setTag(R.id.am_saved_text_hash, null);
    }

    public static boolean hasTextChanged(TextView... pViews) {
        // Null views are skipped, a view without a saved baseline counts as changed, and an empty
        // argument list returns false.
        for (TextView view : pViews) {
            if (view == null) continue;
            String expectedText = view.getText().toString();
            Object tag = view.getTag(R.id.am_saved_text_hash);
            if (tag == null || !tag.equals(expectedText)) return true;
        }

        return false;
    }

    public static boolean hasTextChanged(TextView view) {
        return hasTextChanged(new TextView[]{view});
    }

    public static void showDialogOnce(FragmentManager pManager, DialogFragment pDialogFragment, String pTag) {
        // The tag lookup keeps a second copy of the same dialog from being shown; if one exists,
        // the transaction is left uncommitted.
        FragmentTransaction transaction = pManager.beginTransaction();

        if (pManager.findFragmentByTag(pTag) == null) {
            transaction.addToBackStack(null);
            pDialogFragment.show(transaction, pTag);
        }
    }

    public static void replaceUrlSpans(TextView view) {
        // The cast needs the view's text to be Spannable; plain text throws ClassCastException.
        // Each span's bounds are read before removal because they are no longer available
        // afterwards.
        Spannable spannable = (Spannable) view.getText();
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        for (URLSpan urlSpan : spans) {
            int spanStart = spannable.getSpanStart(urlSpan);
            int spanEnd = spannable.getSpanEnd(urlSpan);
            spannable.removeSpan(urlSpan);
            spannable.setSpan(new UrlClickSpan(urlSpan.getURL()), spanStart, spanEnd, 0);
        }

        view.setText(spannable);
    }

    public static Spannable createRedPrefixText(Context context, String text) {
        Spannable spannable = new SpannableString(text);
        // Colours only the first character red; empty or null text gets no span.
        if (!TextUtils.isEmpty(text)) {
            int length = 1;
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.am_red)), 0, length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    public static void requestParentLayout(View child) {
        ViewParent parent = child.getParent();
        if (parent != null) {
            parent.requestLayout();

            // Only a parent that is itself a View can be invalidated; the root parent of a window
            // is not one.
            if (parent instanceof View) {
                ((View) parent).invalidate();
            }
        }
    }

    public static void adjustSoftInputMode(Activity activity, Bundle savedInstanceState) {
        Window window = activity.getWindow();
        int mode;
        // A fresh start hides the keyboard, while a restore keeps its previous state. For example,
        // with ADJUST_RESIZE|STATE_UNCHANGED (0x11) on a fresh start, masking gives 0x10 and
        // adding HIDDEN (2) gives 0x12.
        if (savedInstanceState == null) {
            mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        } else {
            mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        // keeps the adjust flags, replaces the low three state bits
        window.setSoftInputMode(mode | (lp.softInputMode & ~7));
    }
}
