/*
 * Reporter whose methods all do nothing, so any analytics calls the account library makes through
 * it are dropped. AuthActivity passes it to the config builder.
 */
package com.yandex.maps.auth.internal.tests;

import android.app.Activity;

import com.yandex.android.analytics.Reporter;
import com.yandex.android.analytics.UserProfile;

import java.util.Map;

class AppAnalyticsTrackerImpl implements Reporter {

    @Override
    public void onEndSession(Activity activity) {}

    @Override
    public void onStartSession(Activity activity) {

    }

    @Override
    public void trackEvent(String eventName) {

    }

    @Override
    public void trackEvent(String eventName, Map<String, String> attributes) {

    }

    @Override
    public void setUserInfo(UserProfile userProfile) {

    }

    @Override
    public void trackUserInfo(UserProfile userProfile) {
    }

}
