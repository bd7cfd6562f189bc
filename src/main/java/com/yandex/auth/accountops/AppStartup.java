/*
 * Publishes one process-wide StartupState and makes every reader wait until it exists. initialize
 * creates the state under a lock, wakes waiting threads, then builds a list of commands and hands
 * it to AsyncDispatcher. The version-related commands are queued only for debug apps or when the
 * stored previous version differs from "3051". The status getters and both getConfig overloads
 * call awaitInstance first, so a thread that calls any of them before some thread runs initialize
 * stays blocked until that happens.
 */
package com.yandex.auth.accountops;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseArray;

import com.yandex.android.startup.identifier.StartupClientIdentifierProvider;
import com.yandex.auth.AmConfig;
import com.yandex.auth.analytics.AnalyticsCommand;
import com.yandex.auth.async.AsyncDispatcher;
import com.yandex.auth.config.AmVerificationTask;
import com.yandex.auth.config.ConfigHolder;
import com.yandex.auth.sync.command.BackupRetailCommand;
import com.yandex.auth.sync.command.Command;
import com.yandex.auth.sync.command.ServiceToggleCommand;
import com.yandex.auth.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class AppStartup {
    private static final Object lock = new Object();
    private static volatile StartupState instance;

    private static final String TAG = AndroidUtils.buildLogTag(AppStartup.class);

    /**
     * Writes the version under key "previous_version" in the private "am_startup_data"
     * preferences, the same entry that initialize reads back.
     */
    static void savePreviousVersion(Context context, String version) {
        SharedPreferences.Editor editor = context.getSharedPreferences("am_startup_data",
                Context.MODE_PRIVATE).edit();
        editor.putString("previous_version", version);
        // apply() is only available above API level 8
        if (Build.VERSION.SDK_INT > 8) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Blocks until initialize has stored an instance: wait releases the lock so initialize can
     * take it, and its notifyAll wakes this loop, which rechecks the volatile field. An interrupt
     * does not end the wait; the loop simply waits again.
     */
    private static StartupState awaitInstance() {
        final StartupState result;
        while (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // continue
                    }
                }
            }
        }
        result = instance;
        return result;
    }

    @Deprecated
    public static boolean isInitialized() {
        return instance != null;
    }

    public static boolean isCompleted() {
        return awaitInstance().status == 2;
    }

    public static int getStatus() {
        return awaitInstance().status;
    }

    public static SparseArray<String> getStartupData() {
        return awaitInstance().startupData;
    }

    public static void initialize(Context context, boolean forceRelease, boolean isProd,
                                  com.yandex.android.analytics.Reporter reporter,
                                  StartupClientIdentifierProvider identifierProvider, boolean uidRequired) {
        // Double-checked under the lock, so a second call, even a concurrent one, neither replaces
        // the state nor dispatches the commands again.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StartupState(context, forceRelease, isProd, reporter, identifierProvider, uidRequired);
                    lock.notifyAll();
                    AsyncDispatcher ad = AsyncDispatcher.getInstance();
                    List<Command> commands = new ArrayList<Command>();
                    // Returns immediately, since instance was assigned a few lines above while
                    // this thread holds the lock.
                    awaitInstance();
                    AmConfig amConfig = StartupState.getConfigHolder().amConfig;
                    // When nothing is stored the default "0" never equals "3051", so a missing
                    // entry also counts as a new version.
                    final boolean needToProcessNewVersion = amConfig.isDebugApp() ||
                            !"3051".equals(context.
                                    getSharedPreferences("am_startup_data",
                                            Context.MODE_PRIVATE)
                                    .getString("previous_version", "0"));
                    if (needToProcessNewVersion) {
                        commands.add(new AmVerificationTask(amConfig));
                        commands.add(new PreviousVersionCommand(context));
                    }
                    // These three commands are queued on every first initialization, after the
                    // version-dependent ones when those are present.
                    commands.add(new BackupRetailCommand());
                    commands.add(new ServiceToggleCommand(null));
                    commands.add(new AnalyticsCommand());
                    ad.dispatch(commands);
                }
            }
        }
    }

    public static ConfigHolder getConfig() {
        awaitInstance();
        return StartupState.getConfigHolder();
    }

    public static ConfigHolder getConfig(final AmConfig amConfig) {
        awaitInstance();
        return StartupState.getConfigHolder(amConfig);
    }

}
