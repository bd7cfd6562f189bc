/*
 * Builds a User-Agent string once, from a fixed SDK version and the device's manufacturer, model
 * and Android release, and exposes the request queue held by PinningManager.
 */
package com.yandex.auth.accountops;

import android.os.Build;

import com.android.volley.RequestQueue;
import com.yandex.auth.network.PinningManager;

import java.util.Locale;

public final class ClientInfo {
    private static final Object lock = new Object();
    private static String userAgent;

    public static String getUserAgent() {
        if (userAgent == null) {
            synchronized (lock) {
                if (userAgent == null) {
                    // The literal 462 splits into 462 / 100 = 4 and 462 % 100 = 62, so coreVersion
                    // becomes "4.62.3051".
                    int version = Integer.parseInt("462");
                    int v1 = version / 100;
                    int v2 = version % 100;
                    String coreVersion = String.format(Locale.US, "%s.%s.%s", v1, v2, "3051");
                    String model = Build.MODEL;
                    String manufacturer = Build.MANUFACTURER;
                    String systemVersion = Build.VERSION.RELEASE;
                    userAgent = String.format(Locale.US, "com.example.mobile.auth.sdk/%s (%s %s; Android %s)", coreVersion, manufacturer, model, systemVersion);
                }
            }
        }
        return userAgent;
    }

    public static final RequestQueue getRequestQueue() {
        // getInstance builds the queue on first use, so this call can throw if that build fails.
        return PinningManager.getInstance().requestQueue.getResult();
    }
}
