/*
 * Stand-in for the Crashlytics native-crash kit: the JVM host loads no native code, so starting
 * it only records that it was started.
 */
package com.crashlytics.android.ndk;

import android.content.Context;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
    @Override
    protected void onStart(Context context) {
    }
}
