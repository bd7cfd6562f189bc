/*
 * Implements Reporter through static YandexMetrica and YandexMetricaInternal calls, after
 * activating the library with the given API key. Session callbacks map to resume and pause of the
 * activity. Events and user info go straight through once the inputs are converted to the
 * library's types.
 */
package com.yandex.android.metrica;

import android.app.Activity;
import android.content.Context;

import com.yandex.android.analytics.Reporter;
import com.yandex.android.analytics.UserProfile;
import com.yandex.metrica.UserInfo;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaInternal;

import java.util.HashMap;
import java.util.Map;

public class MetricaApiKeyReporter implements Reporter {

    /**
     * Leaves apiKey null and does not activate the library; only subclasses can call it.
     */
    protected MetricaApiKeyReporter() {}

    public MetricaApiKeyReporter(Context context, String apiKey) {
        this.apiKey = apiKey;
        // Activation happens here, so creating this object has a library-wide side effect.
        YandexMetrica.activate(context, apiKey);
    }

    @Override
    public final void onStartSession(Activity activity) {
        YandexMetrica.onResumeActivity(activity);
    }

    @Override
    public final void onEndSession(Activity activity) {
        YandexMetrica.onPauseActivity(activity);
    }

    @Override
    public final void trackEvent(String event) {
        YandexMetrica.reportEvent(event);
    }

    @Override
    public final void trackEvent(String event, Map<String, String> params) {
        final Map<String, Object> objectMap = toObjectMap(params);
        YandexMetrica.reportEvent(event, objectMap);
    }

    @Override
    public void setUserInfo(UserProfile profile) {
        YandexMetricaInternal.setUserInfo(toUserInfo(profile));
    }

    @Override
    public void trackUserInfo(UserProfile profile) {
        YandexMetricaInternal.reportUserInfoEvent(toUserInfo(profile));
    }

    protected String apiKey = null;

    private static Map<String, Object> toObjectMap(Map<String, String> map) {
        // A null params map is sent as an empty map rather than as null.
        if (map == null) return new HashMap<String, Object>();
        // The copy widens String values to Object, the value type reportEvent takes.
        return new HashMap<String, Object>(map);
    }

    private static UserInfo toUserInfo(UserProfile profile) {
        // A null profile yields a null UserInfo, which is passed on to the library as is.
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
