/*
 * Fixed identifier data: device id and UUID are both "0", hasError and isNetworkError return
 * false, the error code is 0 and the description is null, the same for every instance.
 */
package com.yandex.maps.auth.internal.tests;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;

class StartupClientIdentifierDataImpl implements StartupClientIdentifierData {

    private static final String UUID = "0";
    private static final String DEVICE_ID = "0";

    @Override
    public String getDeviceId() {
        return DEVICE_ID;
    }

    @Override
    public String getUuid() {
        return UUID;
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public boolean isNetworkError() {
        return false;
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public String getErrorDescription() {
        return null;
    }

}
