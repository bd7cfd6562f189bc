/*
 * Maps an incoming intent to the commands to run, by its action. The cache-flush action yields a
 * CacheFlushCommand carrying the intent's retry count. The backup-retail action yields a
 * RetailTokenCommand with the authority from the extras, and the clear-retail action yields a
 * ClearRetailCommand. A null intent, a null action or any other action yields an empty collection,
 * never null.
 */
package com.yandex.auth.sync.command;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

public final class BackupIntentHandler implements CommandResolver {

    private static final Object lock = new Object();
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BackupIntentHandler instance;

    public static BackupIntentHandler getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new BackupIntentHandler();
                }
            }
        }
        return instance;
    }

    protected BackupIntentHandler() {
    }

    @Override
    public final Collection<Command> resolve(Intent intent) {
        Collection<Command> result = new ArrayList<>();
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (action != null) {
            if ("com.yandex.auth.BackupAccountsService.CACHE_FLUSH".equals(action)) {
                // A missing extra means retry 0, which picks the first delay in
                // CacheFlushCommand's table.
                int retryCount = intent.getIntExtra("retry_count", 0);
                CacheFlushCommand command = new CacheFlushCommand(action);
                command.retryCount = retryCount;
                result.add(command);
            }
            else if ("com.yandex.action.BACKUP_RETAIL".equals(action)) {
                String authority = null;
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Stays null when there are no extras or no such key; RetailTokenCommand
                        // then reads nothing.
                        authority = extras.getString("retail_authority");
                    }
                }
                RetailTokenCommand command = new RetailTokenCommand(action);
                command.authority = authority;
                result.add(command);
            }
            else if ("com.yandex.action.CLEAR_RETAIL".equals(action)) {
                result.add(new ClearRetailCommand(action));
            }
        }
        return result;
    }
}
