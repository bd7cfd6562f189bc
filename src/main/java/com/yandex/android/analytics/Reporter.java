package com.yandex.android.analytics;

import android.app.Activity;

import java.util.Map;

/**
 * Analytics backend contract; AnalyticsHub forwards each call to every registered implementation,
 * and the shown implementations send a null params map as an empty one.
 */
public interface Reporter {

    /**
     * track when application activity starts
     * @param activity activity
     */
    void onStartSession(Activity activity);

    /**
     * track when application activity ends
     * @param activity activity
     */
    void onEndSession(Activity activity);

    /**
     * track when user interact with application ui
     * @param event event string
     */
    void trackEvent(String event);

    /**
     * track when user interact with application ui
     * @param event event string
     * @param params string params
     */
    void trackEvent(String event, Map<String, String> params);

    /**
     * set custom user info
     * @param userInfo custom user info
     */
    void setUserInfo(UserProfile userInfo);

    /**
     * track user info
     * @param userInfo custom user info
     */
    void trackUserInfo(UserProfile userInfo);
}
