/*
 * Reads and writes AccountRecord rows through the ContentResolver of the context in ContextHolder,
 * so the holder must be set before any call. The column names come from AccountsDatabase. Extra
 * data and affinity are stored as strings and are rebuilt by AuthHelper and AmTypes.Affinity on
 * read. Provider failures are swallowed on both paths, so callers get an empty list or a silent
 * no-op instead of an exception.
 */
package com.yandex.auth.sync.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.yandex.auth.AmTypes;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.accountops.AccountRecord;
import com.yandex.auth.util.ContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The account list of an AM provider, read and written through its content uri (by default this
 * package's own provider).
 */
public class AccountDatabase {
    /**
     * This field is public and mutable, so a caller can point the same reader and writer at
     * another package's provider before calling them.
     */
    public Uri uri;

    public AccountDatabase() {
        this.uri = AuthHelper.getAccountsUri();
    }

    private static ContentResolver resolver() {
        return ContextHolder.getContext().getContentResolver();
    }

    /**
     * Empty when the provider is missing or refuses access.
     */
    public List<AccountRecord> readAccounts() {
        List<AccountRecord> accounts = new ArrayList<AccountRecord>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(uri, null, null, null, null);
            // The null check covers a query that returns no cursor. getColumnIndexOrThrow throws
            // for a missing column, and the catch below then returns the rows already read before
            // that point.
            while (cursor != null && cursor.moveToNext()) {
                accounts.add(new AccountRecord(
                        cursor.getString(cursor.getColumnIndexOrThrow(AccountsDatabase.NAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(AccountsDatabase.PASSWORD)),
                        cursor.getString(cursor.getColumnIndexOrThrow(AccountsDatabase.TYPE)),
                        AuthHelper.createAccountData(cursor.getString(cursor.getColumnIndexOrThrow(AccountsDatabase.EXTRA_DATA))),
                        AmTypes.Affinity.getValue(cursor.getString(cursor.getColumnIndexOrThrow(AccountsDatabase.AFFINITY)))));
            }
        } catch (RuntimeException e) {
            // missing provider or no permission: no accounts
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accounts;
    }

    /**
     * Replaces the whole list.
     */
    public void writeAccounts(List<AccountRecord> accounts) {
        // Builds one ContentValues per record, in list order; an empty list sends an empty array
        // to bulkInsert.
        ContentValues[] values = new ContentValues[accounts.size()];
        for (int i = 0; i < values.length; i++) {
            AccountRecord account = accounts.get(i);
            ContentValues row = new ContentValues();
            row.put(AccountsDatabase.NAME, account.name);
            row.put(AccountsDatabase.PASSWORD, account.getPassword());
            row.put(AccountsDatabase.TYPE, account.getAccountType());
            // Without this check, calling toString on a null affinity would throw.
            row.put(AccountsDatabase.AFFINITY, account.getAffinity() != null ? account.getAffinity().toString() : null);
            row.put(AccountsDatabase.EXTRA_DATA, account.extraData.serialize());
            values[i] = row;
        }
        try {
            resolver().bulkInsert(uri, values);
        } catch (RuntimeException e) {
            // missing provider or no permission: nothing written
        }
    }

    public List<AccountRecord> getAccounts() {
        return readAccounts();
    }

    public void saveAccounts(List<AccountRecord> accounts) {
        writeAccounts(accounts);
    }
}
