package com.yandex.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yandex.auth.async.AsyncDispatcher;
import com.yandex.auth.sync.command.BackupIntentHandler;
import com.yandex.auth.sync.command.Command;
import com.yandex.auth.sync.command.LoginIntentResolver;
import com.yandex.auth.util.ContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the account and package events of the library (account list changed, AM package
 * added/changed/removed, retail token backup/clear, external apps available) and runs the
 * commands they resolve to in the background.
 */
public class SystemEventHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ContextHolder.getContext() == null) {
            ContextHolder.setContext(context.getApplicationContext());
        }
        List<Command> commands = new ArrayList<Command>(LoginIntentResolver.getInstance().resolve(intent));
        commands.addAll(BackupIntentHandler.getInstance().resolve(intent));
        if (!commands.isEmpty()) {
            AsyncDispatcher.getInstance().dispatch(commands);
        }
    }
}
