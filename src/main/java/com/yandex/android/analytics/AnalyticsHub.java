/*
 * Fans out every analytics callback to a list of registered Reporter objects, and is itself a
 * Reporter, so callers can talk to a single object. One shared instance is reached through
 * getInstance. Reporters are added with addReporter, and each later callback goes to them in the
 * order they were added. All methods synchronize on the hub, so registration and dispatch never
 * interleave.
 */
package com.yandex.android.analytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsHub implements Reporter {

	/**
	 * Holder idiom: the instance is built the first time getInstance touches Holder, and JVM class
	 * initialisation makes that happen once and thread-safely.
	 */
	private static class Holder {
		private static final AnalyticsHub instance = new AnalyticsHub();
	}

	private List<Reporter> listeners = new ArrayList<Reporter>();

	private AnalyticsHub() {};

	public static AnalyticsHub getInstance() {
		return Holder.instance;
	}

	public synchronized void addReporter(Reporter yandexReporter) {
		// Null and an already-registered reporter (compared with equals) are ignored, so each
		// registered reporter gets each callback once.
		if ((yandexReporter != null) && !listeners.contains(yandexReporter)) {
			listeners.add(yandexReporter);
		}
	}

	@Override
	public synchronized void onStartSession(Activity activity) {
		for (Reporter yandexReporter : listeners) {
			yandexReporter.onStartSession(activity);
		}
	}

	@Override
	public synchronized void onEndSession(Activity activity) {
		for (Reporter yandexReporter : listeners) {
			yandexReporter.onEndSession(activity);
		}
	}

	@Override
	public synchronized void trackEvent(String event) {
		for (Reporter yandexReporter : listeners) {
			yandexReporter.trackEvent(event);
		}
	}

	@Override
	public synchronized void trackEvent(String event, Map<String, String> params) {
		for (Reporter yandexReporter : listeners) {
			yandexReporter.trackEvent(event, params);
		}
	}

	@Override
	public synchronized void setUserInfo(UserProfile userInfo) {
		for (Reporter yandexReporter : listeners) {
			yandexReporter.setUserInfo(userInfo);
		}
	}

	@Override
	public synchronized void trackUserInfo(UserProfile userInfo) {
		for (Reporter yandexReporter : listeners) {
			yandexReporter.trackUserInfo(userInfo);
		}
	}
}
