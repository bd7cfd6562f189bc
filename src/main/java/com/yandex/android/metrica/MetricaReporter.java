/*
 * Implements Reporter through an IReporterInternal obtained for one API key, instead of the static
 * default reporter. The constructor picks the debug key when the app is debuggable and the release
 * key otherwise, initialises the library, then fetches that key's reporter. Every callback
 * forwards to that reporter. setDebugMode and setMaxReportsCount are package-private tuning steps
 * that MetricaFactory calls after construction.
 */
package com.yandex.android.metrica;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.yandex.android.analytics.Reporter;
import com.yandex.android.analytics.UserProfile;
import com.yandex.metrica.IReporterInternal;
import com.yandex.metrica.UserInfo;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaInternal;

import java.util.HashMap;
import java.util.Map;

public class MetricaReporter implements Reporter {

    public MetricaReporter(Context context, String apiKey, String debugApiKey) {
        // Example: a build with FLAG_DEBUGGABLE set uses debugApiKey, and a release build uses
        // apiKey.
        final String key = !isDebuggable(context) ? apiKey : debugApiKey;
        YandexMetricaInternal.initialize(context);
        this.reporter = YandexMetricaInternal.getReporter(context, key);
    }

    void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    void setMaxReportsCount(int n) {
        reporter.setMaxReportsCount(n);
    }

    private boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public final void onStartSession(Activity activity) {
        reporter.onResumeSession();
        // In debug mode the activity is also reported through the static YandexMetrica calls, so
        // sessions are recorded there as well as under this key.
        if (debugMode) {
            YandexMetrica.onResumeActivity(activity);
        }
    }

    @Override
    public final void onEndSession(Activity activity) {
        reporter.onPauseSession();
        if (debugMode) {
            YandexMetrica.onPauseActivity(activity);
        }
    }

    @Override
    public final void trackEvent(String event) {
        reporter.reportEvent(event);
    }

    @Override
    public final void trackEvent(String event, Map<String, String> params) {
        final Map<String, Object> objectMap = toObjectMap(params);
        reporter.reportEvent(event, objectMap);
    }

    @Override
    public void setUserInfo(UserProfile profile) {
        reporter.setUserInfo(toUserInfo(profile));
    }

    @Override
    public void trackUserInfo(UserProfile profile) {
        reporter.reportUserInfoEvent(toUserInfo(profile));
    }

    private boolean debugMode;

    /**
     * Package-private so classes in this package can reach the underlying reporter; it is set
     * once, in the constructor.
     */
    IReporterInternal reporter;

    private static Map<String, Object> toObjectMap(Map<String, String> map) {
        // A null params map is sent as an empty map.
        if (map == null) return new HashMap<String, Object>();
        return new HashMap<String, Object>(map);
    }

    private static UserInfo toUserInfo(UserProfile profile) {
        UserInfo userInfo = null;
        if (profile != null) {
            userInfo = new UserInfo();
            userInfo.setUserId(profile.getId());
            userInfo.setOptions(profile.getOptions());
            userInfo.setType(profile.getType());
        }

        return userInfo;
    }
}
