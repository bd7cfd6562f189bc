/*
 * Extends the reporter interface with calls for app environment values, user info events, buffered
 * event sending and reporting limits.
 */
package com.yandex.metrica;

public interface IReporterInternal extends IReporter {
    void clearAppEnvironment();

    void putAppEnvironmentValue(String key, String value);

    void reportUserInfoEvent(UserInfo userInfo);

    void sendEventsBuffer();

    void setDispatchPeriodSeconds(int seconds);

    void setMaxReportsCount(int count);

    void setUserInfo(UserInfo userInfo);
}
