/*
 * Runs on the main thread for MainThreadCommand: builds an account storage from the app config and
 * the owner's context, then clears its cache.
 */
package com.yandex.auth.sync.command;

import com.yandex.auth.AmConfig;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.accountops.AppStartup;

final class MainThreadRunnable implements Runnable {

    private MainThreadCommand owner;

    MainThreadRunnable(MainThreadCommand owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AmConfig config = AppStartup.getConfig().amConfig;
        AccountManagerFactory.create(owner.context, config).clearCache();
    }
}
