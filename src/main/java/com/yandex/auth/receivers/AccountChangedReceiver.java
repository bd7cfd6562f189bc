/*
 * Reacts to the system's accounts-changed broadcast by queuing an account sync. It accepts every
 * intent the filter lets through and turns each one into a one-element command list for the async
 * dispatcher.
 */
package com.yandex.auth.receivers;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.yandex.auth.async.AsyncDispatcher;
import com.yandex.auth.sync.command.AccountSyncCommand;
import com.yandex.auth.sync.command.Command;
import com.yandex.auth.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AccountChangedReceiver extends AuthenticationServiceReceiver {
    static {
        AndroidUtils.initLogTag(AccountChangedReceiver.class);
    }

    @Override
    public final boolean accepts(Context context, Intent intent) {
        return true;
    }

    @Override
    public final void process(Context context, Intent intent) {
        List<Command> commands = new ArrayList<Command>();
        // The command carries the triggering action and is flagged with accountsChanged before it
        // is submitted.
        AccountSyncCommand command = new AccountSyncCommand(intent.getAction());
        command.accountsChanged = true;
        commands.add(command);
        AsyncDispatcher.getInstance().submit(commands);
    }

    @Override
    public final Collection<String> getActions() {
        return Arrays.asList(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
    }

    @Override
    public final String getDataScheme() {
        // With no data scheme, ReceiverRegistry builds a filter with actions only, which matches
        // this broadcast because it carries no data URI.
        return null;
    }
}
