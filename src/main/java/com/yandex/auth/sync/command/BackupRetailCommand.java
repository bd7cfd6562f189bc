/*
 * Reads the retail token from whichever provider findUri selects. It takes the authority of the
 * chosen URI and runs a RetailTokenCommand with it on the same thread. Nothing runs when findUri
 * returns null.
 */
package com.yandex.auth.sync.command;

import android.net.Uri;

import com.yandex.auth.util.AndroidUtils;

public class BackupRetailCommand extends AccountCommand {

    static {
        AndroidUtils.buildLogTag(BackupRetailCommand.class);
    }

    private RetailTokenCommand retailCommand;

    public BackupRetailCommand() {
        super(null);
    }

    @Override
    public final void execute() {
        Uri uri = findUri("retail");
        if (uri != null) {
            String authority = uri.getAuthority();

            RetailTokenCommand retailTokenCommand = new RetailTokenCommand(getName());
            retailTokenCommand.authority = authority;
            retailCommand = retailTokenCommand;
            retailCommand.execute();
        }
    }
}
