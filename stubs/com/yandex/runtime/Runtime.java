/*
 * Stand-in for the map runtime's process-level entry points (the runtime is a native engine that
 * no registry serves). It keeps the application context, tells the main process from the others
 * by process name, and records which runtime libraries were asked for: the JVM host loads no
 * native code.
 */
package com.yandex.runtime;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Runtime {
    private static Context applicationContext;
    private static final Set<String> LIBRARIES = new LinkedHashSet<String>();

    private Runtime() {}

    public static synchronized void init(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void loadLibrary(Context context, String name) {
        init(context);
        if (LIBRARIES.add(name)) {
            Log.i("Runtime", "library " + name + " registered");
        }
    }

    /** True when this process is the application's main process (the one named after it). */
    public static boolean isMainProcess(Context context) {
        String mainProcess = context.getApplicationInfo().processName;
        if (mainProcess == null) {
            mainProcess = context.getPackageName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return mainProcess.equals(info.processName);
                }
            }
        }
        // this process is not listed: only the main process is started without one
        return true;
    }
}
