package com.yandex.auth.accountops;

import com.yandex.a.a.ao;
import com.yandex.auth.analytics.AnalyticsInfo;

public final class UuidProvider implements ao {
    @Override
    public final String getUuid() {
        return AnalyticsInfo.getInstance().getUuid(false);
    }
}
