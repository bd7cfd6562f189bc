/*
 * Supplies the pinning library with the analytics UUID, fetched through getUuid(false) on every
 * call.
 */
package com.yandex.auth.accountops;

import com.yandex.auth.analytics.AnalyticsInfo;

public final class UuidProvider implements com.yandex.network.pinning.UuidProvider {
    @Override
    public final String getUuid() {
        return AnalyticsInfo.getInstance().getUuid(false);
    }
}
