/*
 * Copies account records from the provider chosen by findUri into the local AccountDatabase. One
 * database instance, pointed at that URI, reads; a second instance with no URI set writes. Nothing
 * happens when findUri returns null.
 */
package com.yandex.auth.sync.command;

import android.net.Uri;

import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.sync.database.AccountDatabase;

import java.util.List;

public class BackupAccountsCommand extends AccountCommand {

    public BackupAccountsCommand(String name) {
        super(name);
    }

    @Override
    public final void execute() {
        final Uri uri = findUri("account");
        if (uri != null) {
            AccountDatabase accountDatabase = new AccountDatabase();
            // Setting uri redirects this instance's read to the other app's provider.
            accountDatabase.uri = uri;
            List<AccountRecord> accounts = accountDatabase.readAccounts();
            new StringBuilder()
                    .append("Backup from ").append(uri)
                    .append(". Got ").append(accounts.size()).append(" accounts");
            new AccountDatabase().writeAccounts(accounts);
        }
    }
}
