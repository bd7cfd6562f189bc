/*
 * Flushes AccountSyncManager's queued work once the account storage is system-managed, and
 * otherwise schedules itself again with a growing delay.
 */
package com.yandex.auth.sync.command;

import android.content.Context;

import com.yandex.auth.AmConfig;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.accountops.AccountStorage;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.sync.AccountSyncManager;
import com.yandex.auth.sync.CacheFlushScheduler;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.ContextHolder;

public class CacheFlushCommand extends RetryCommand {

    /**
     * Indexed by retryCount, in the units CacheFlushScheduler takes: retry 0 waits 50 and retry 4
     * waits 10000. After these five, no further retry is made.
     */
    private static final long[] retryDelays;

    static {
        AndroidUtils.buildLogTag(CacheFlushCommand.class);
        retryDelays = new long[] {
            50L,
            100L,
            500L,
            2000L,
            10000L
        };
    }

    private Context context;

    public CacheFlushCommand(String name) {
        super(name);
        context = ContextHolder.getContext();
    }

    @Override
    public final void execute() {
        AccountManagerFactory.resetDecision();

        AmConfig config = AppStartup.getConfig().amConfig;
        AccountStorage accountStorage = AccountManagerFactory.create(context, config);
        if (accountStorage.isSystemManaged()) {
            AccountSyncManager.getInstance().sync(accountStorage);
        }
        else {
            // Example: retryCount 2 schedules retry 3 with delay 500. Once retryCount reaches 5,
            // nothing is scheduled and the queued work stays pending.
            if (retryCount < retryDelays.length) {
                long delay = retryDelays[retryCount];
                new StringBuilder("Scheduling cache flush retry #").append(retryCount).append(" with delay ").append(delay);
                CacheFlushScheduler.scheduleCacheFlush(context, retryCount + 1, delay);
            }
        }
    }
}
