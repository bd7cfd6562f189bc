/*
 * Reconciles the accounts held by the system account storage with the copy kept in
 * AccountDatabase, but only when authenticatorLookup reports active. The accountsChanged flag
 * picks the direction: true copies system accounts into the database, and false pushes database
 * accounts into the system. Any difference between the two requests a cache flush. The static
 * forceRefresh flag adds a report of the system accounts to Analytics.
 */
package com.yandex.auth.sync.command;

import android.accounts.Account;

import com.yandex.auth.AmConfig;
import com.yandex.auth.accountops.AccountManagerFactory;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.accountops.AccountStorage;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.analytics.Analytics;
import com.yandex.auth.sync.BootStatus;
import com.yandex.auth.sync.CacheFlushScheduler;
import com.yandex.auth.sync.MasterProviderLookup;
import com.yandex.auth.sync.database.AccountDatabase;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.AndroidUtils;

import java.util.List;

public final class AccountSyncCommand extends AccountCommand {

    /**
     * Static, so one setForceRefresh call affects every later instance in the process until it is
     * set back.
     */
    private static boolean forceRefresh = false;

    private AccountStorage accountManagerWrapper;
    private Analytics analytics;

    /**
     * Defaults to false, in which case the database is treated as the source of truth.
     */
    public boolean accountsChanged;

    public AccountSyncCommand(String name) {
        super(name);
        AmConfig config = AppStartup.getConfig().amConfig;
        accountManagerWrapper = AccountManagerFactory.createSystemManager(context, config);
        analytics = new Analytics();
    }

    public static void setForceRefresh(boolean forceRefresh) {
        AccountSyncCommand.forceRefresh = forceRefresh;
    }

    @Override
    public final void execute() {
        String masterPackage = authenticatorLookup.getMasterPackage();
        String suggested = new MasterProviderLookup(context).getMasterPackage();
        new StringBuilder()
                .append("masterPackage = ").append(masterPackage)
                .append(", suggested = ").append(suggested);
        // When no authenticator is resolved and the scored master is this app's own package,
        // execute waits up to about ten seconds. Execution continues afterwards whatever the wait
        // returns.
        if (masterPackage == null && context.getPackageName().equals(suggested)) {
            // We are the suggested master but no authenticator is resolved yet, wait for it
            waitForMaster();
        }

        boolean shouldSyncAccounts = authenticatorLookup.isActive();
        if (shouldSyncAccounts) {
            List<AccountRecord> accountsInDb = loadAccountsFromDatabase();
            List<AccountRecord> accountsInSystem = loadSystemAccounts();

            BootStatus bootStatus = BootStatus.getInstance();
            new StringBuilder().append("isBootInProgress: ").append(bootStatus.inProgress);
            boolean bootInProgress = bootStatus.inProgress;

            new StringBuilder()
                    .append("Accounts changed: ").append(accountsChanged)
                    .append(", boot in progress:").append(bootInProgress);
            // When both flags are true, execute returns before writing anything or clearing the
            // boot flag, so boot stays marked in progress.
            if (accountsChanged && bootInProgress) {
                // Account changes reported while booting are ignored
                return;
            }
            // Compared before either write, so the flush request below reflects the state found on
            // entry.
            boolean accountsEqual = AccountUtils.accountsEqual(accountsInSystem, accountsInDb);
            boolean accountsDiffer = !accountsEqual;

            // Example: with system {a, b} and database {a}, true writes {a, b} to the database.
            // False instead removes b from the system and adds a.
            if (accountsChanged) {
                new AccountDatabase().writeAccounts(accountsInSystem);
            }
            else {
                insertAccountsToSystem(accountsInDb);
            }

            if (accountsDiffer) {
                CacheFlushScheduler.requestCacheFlush(context);
            }
            // Only the database-to-system path ends the boot phase.
            if (!accountsChanged) {
                BootStatus.getInstance().inProgress = false;
            }

            if (forceRefresh) {
                Account[] accounts = accountManagerWrapper.getSystemAccounts();
                analytics.reportAccounts(accounts);
            }
            loadSystemAccounts();
            loadAccountsFromDatabase();
        }
    }

    /**
     * Polls up to 5 times, 2 seconds apart. An interrupt is printed, kept on the thread and ends the
     * polling. Returns whether a master was resolved.
     */
    private boolean waitForMaster() {
        String currentPackage = authenticatorLookup.getMasterPackage();
        int limit = 5;
        int attempts = 0;
        while (currentPackage == null && attempts < limit) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
            currentPackage = authenticatorLookup.getMasterPackage();
            attempts++;
        }
        new StringBuilder().append("Tried to resolve master, attempts = ").append(attempts)
                .append(", package = ").append(currentPackage);
        return currentPackage != null;
    }

    private static List<AccountRecord> loadAccountsFromDatabase() {
        return new AccountDatabase().readAccounts();
    }

    private List<AccountRecord> loadSystemAccounts() {
        return accountManagerWrapper.getAccountRecords(62, false, null, false);
    }

    /**
     * Works in two passes. First it removes each system account whose name is absent from the
     * given list, then it adds each given account unless its type is managed_v1. Matching is by
     * name only.
     */
    private void insertAccountsToSystem(List<AccountRecord> accounts) {
        new StringBuilder("Inserting accounts to system: ")
                .append(AccountUtils.describeAccounts(accounts));
        for (Account account : AndroidUtils.toList(accountManagerWrapper.getAccountRecords(62, false, null, false))) {
            if (!AccountUtils.containsAccountName(accounts, account.name)) {
                accountManagerWrapper.removeAccount(account, null, null);
            }
        }

        for (AccountRecord account : AndroidUtils.toList(accounts)) {
            // The type is the receiver of equals, so an account with a null type would throw here.
            if (!account.getAccountType().equals("managed_v1")) {
                accountManagerWrapper.addAccount(account);
            }
        }
    }
}
