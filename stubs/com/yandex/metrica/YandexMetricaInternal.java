/*
 * Stand-in for the Metrica analytics library's internal API: per-key reporters that keep and log
 * what they are given (through YandexMetrica's event list) and send nothing anywhere.
 */
package com.yandex.metrica;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * getReporter throws until initialize() has run, then hands out one cached KeyReporter per key,
 * which logs through YandexMetrica.record under that key. The static user-info calls log with a
 * null key. Environment values are only stored. sendEventsBuffer, setDispatchPeriodSeconds and
 * setMaxReportsCount do nothing in this stub.
 */
public final class YandexMetricaInternal {
    private static final Map<String, IReporterInternal> REPORTERS = new HashMap<String, IReporterInternal>();
    private static boolean initialized;

    private YandexMetricaInternal() {}

    public static synchronized void initialize(Context context) {
        initialized = true;
    }

    public static synchronized IReporterInternal getReporter(Context context, String apiKey) {
        if (!initialized) {
            throw new IllegalStateException("initialize() first");
        }
        IReporterInternal reporter = REPORTERS.get(apiKey);
        if (reporter == null) {
            reporter = new KeyReporter(apiKey);
            REPORTERS.put(apiKey, reporter);
        }
        return reporter;
    }

    public static void setUserInfo(UserInfo userInfo) {
        YandexMetrica.record(null, "user.info", userInfo);
    }

    public static void reportUserInfoEvent(UserInfo userInfo) {
        YandexMetrica.record(null, "user.info.event", userInfo);
    }

    private static final class KeyReporter implements IReporterInternal {
        private final String key;
        private final Map<String, String> environment = new HashMap<String, String>();

        KeyReporter(String key) {
            this.key = key;
        }

        @Override
        public void onResumeSession() {
            YandexMetrica.record(key, "session.resume", null);
        }

        @Override
        public void onPauseSession() {
            YandexMetrica.record(key, "session.pause", null);
        }

        @Override
        public void reportEvent(String event) {
            YandexMetrica.record(key, event, null);
        }

        @Override
        public void reportEvent(String event, Map<String, Object> attributes) {
            YandexMetrica.record(key, event, attributes);
        }

        @Override
        public synchronized void clearAppEnvironment() {
            environment.clear();
        }

        @Override
        public synchronized void putAppEnvironmentValue(String name, String value) {
            environment.put(name, value);
        }

        @Override
        public void reportUserInfoEvent(UserInfo userInfo) {
            YandexMetrica.record(key, "user.info.event", userInfo);
        }

        @Override
        public void sendEventsBuffer() {
        }

        @Override
        public void setDispatchPeriodSeconds(int seconds) {
        }

        @Override
        public void setMaxReportsCount(int count) {
        }

        @Override
        public void setUserInfo(UserInfo userInfo) {
            YandexMetrica.record(key, "user.info", userInfo);
        }
    }
}
