/*
 * Immutable pair of the host's device id and uuid; either may be null when the answering bundle
 * lacked it.
 */
package com.yandex.auth.analytics;

/**
 * The host app's startup identifiers.
 */
public final class AnalyticsData {
    public final String deviceId;
    public final String uuid;

    public AnalyticsData(String deviceId, String uuid) {
        this.deviceId = deviceId;
        this.uuid = uuid;
    }
}
