package com.yandex.auth.accountops;

import android.content.Context;

import com.yandex.auth.sync.command.Command;

/**
 * Records that this library version has done its first-start work (the verification).
 */
final class PreviousVersionCommand extends Command {
    private final Context context;

    PreviousVersionCommand(Context context) {
        super(null);
        this.context = context;
    }

    @Override
    public void execute() {
        AppStartup.savePreviousVersion(context, "3051");
    }
}
