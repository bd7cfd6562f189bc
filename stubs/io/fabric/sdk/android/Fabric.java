/*
 * Stand-in for the Fabric crash-reporting SDK: starts each kit once per process. Crash reports
 * go to an outside service, so nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Fabric {
    private static final Map<Class<?>, Kit> KITS = new LinkedHashMap<Class<?>, Kit>();

    private Fabric() {}

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            if (!KITS.containsKey(kit.getClass())) {
                KITS.put(kit.getClass(), kit);
                kit.onStart(context.getApplicationContext());
                Log.i("Fabric", "started " + kit.getClass().getSimpleName());
            }
        }
    }
}
