/*
 * Turns broadcast intents about account changes and package events into commands. The
 * accounts-changed action yields a backup from the master's provider followed by a cache clear on
 * the main thread. Package events (external apps available, package added, removed or changed)
 * yield commands only when AuthHelper.hasMatchingSignature accepts the intent. A changed package
 * gets an account sync and a cache flush; the other events also get a ServiceToggleCommand first.
 * Anything else yields an empty collection.
 */
package com.yandex.auth.sync.command;

import android.content.Intent;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.util.ContextHolder;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginIntentResolver implements CommandResolver {

    private static final Object lock = new Object();
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile LoginIntentResolver instance;

    public static LoginIntentResolver getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LoginIntentResolver();
                }
            }
        }
        return instance;
    }

    protected LoginIntentResolver() {
    }

    @Override
    public final Collection<Command> resolve(Intent intent) {
        Collection<Command> result = new ArrayList<>();

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (action != null) {
            boolean yandexAccountsChanged = "com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action);
            boolean externalAppsAvailable = Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
                    ;
            boolean amPackageAdded = "com.yandex.auth.action.AM_PACKAGE_ADDED".equals(action);
            boolean amPackageRemoved = Intent.ACTION_PACKAGE_REMOVED.equals(action);
            boolean amPackageChanged = "com.yandex.auth.action.AM_PACKAGE_CHANGED".equals(action);
            // Package removal is the only case that passes true to the signature check below.
            boolean packageSpecific = externalAppsAvailable || amPackageAdded || amPackageRemoved || amPackageChanged;
            new StringBuilder().append("yandexAccountsChanged = ").append(yandexAccountsChanged)
                    .append(", packageSpecific = ").append(packageSpecific);
            if (yandexAccountsChanged) {
                result.add(new BackupAccountsCommand(action));
                result.add(new MainThreadCommand(action));
            }
            else if (packageSpecific && AuthHelper.hasMatchingSignature(ContextHolder.getContext(), intent, amPackageRemoved)) {
                if (amPackageChanged) {
                    result.add(new AccountSyncCommand(action));
                    result.add(new CacheFlushCommand(action));
                }
                else {
                    // Added first, so a consumer that runs the collection in order toggles the
                    // service before syncing and flushing.
                    result.add(new ServiceToggleCommand(action));
                    result.add(new AccountSyncCommand(action));
                    result.add(new CacheFlushCommand(action));
                }
            }
        }
        return result;
    }
}
