package com.yandex.auth.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Checks on who starts the library: only the application's main process may run it, and it is
 * meant to be started from the Application's onCreate.
 */
public final class CallerChecks {
    private CallerChecks() {}

    /**
     * False in any process other than the application's main one.
     */
    public static boolean isAllowedCaller(Context context) {
        String mainProcess = context.getApplicationInfo().processName;
        if (mainProcess == null) {
            mainProcess = context.getPackageName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return mainProcess.equals(process.processName);
                }
            }
        }
        // this process is not listed: only the main process is started without one
        return true;
    }

    /**
     * True when the current call stack passes through the given method of the given class.
     */
    public static boolean isCalledFrom(String className, String methodName) {
        if (className == null) {
            return false;
        }
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (className.equals(element.getClassName()) && methodName.equals(element.getMethodName())) {
                return true;
            }
        }
        return false;
    }
}
