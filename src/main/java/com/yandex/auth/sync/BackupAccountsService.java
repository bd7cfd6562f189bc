package com.yandex.auth.sync;

import android.app.IntentService;
import android.content.Intent;

import com.yandex.auth.sync.command.BackupIntentHandler;
import com.yandex.auth.sync.command.Command;
import com.yandex.auth.util.ContextHolder;

/**
 * Runs the backup commands (cache flush, retail token backup/clear) for the intents it is sent,
 * one after the other on its worker thread.
 */
public class BackupAccountsService extends IntentService {
    public BackupAccountsService() {
        super("BackupAccountsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ContextHolder.getContext() == null) {
            ContextHolder.setContext(getApplicationContext());
        }
        for (Command command : BackupIntentHandler.getInstance().resolve(intent)) {
            command.execute();
            command.onComplete();
        }
    }
}
