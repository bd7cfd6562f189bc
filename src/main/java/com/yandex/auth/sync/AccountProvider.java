package com.yandex.auth.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.reg.RegistrationManager;
import com.yandex.auth.sync.database.AccountsDatabase;
import com.yandex.auth.util.ContextHolder;

/**
 * This package's AM provider: the shared account list ("account"; bulkInsert replaces the whole
 * list), the retail token ("retail") and the provider's score ("score"). A change of the list is
 * announced with the broadcast com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED.
 */
public class AccountProvider extends ContentProvider {
    public static final String ACTION_ACCOUNTS_CHANGED = "com.yandex.accounts.LOGIN_ACCOUNTS_CHANGED";
    private static final String SCORE = "462.3051";
    private static final int ACCOUNT = 1;
    private static final int RETAIL = 2;
    private static final int SCORE_PATH = 3;

    private AccountsDatabase database;

    @Override
    public boolean onCreate() {
        database = new AccountsDatabase(getContext());
        if (ContextHolder.getContext() == null) {
            ContextHolder.setContext(getContext());
        }
        return true;
    }

    private static int match(Uri uri) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(uri.getAuthority(), "account", ACCOUNT);
        matcher.addURI(uri.getAuthority(), "retail", RETAIL);
        matcher.addURI(uri.getAuthority(), "score", SCORE_PATH);
        return matcher.match(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (match(uri)) {
            case ACCOUNT:
                return database.getReadableDatabase().query(AccountsDatabase.TABLE, projection,
                        selection, selectionArgs, null, null, sortOrder);
            case RETAIL: {
                MatrixCursor cursor = new MatrixCursor(new String[] { "token" });
                String token = RegistrationManager.getRetailToken(AuthHelper.getRegistrationPreferences());
                if (token != null) {
                    cursor.addRow(new Object[] { token });
                }
                return cursor;
            }
            case SCORE_PATH: {
                MatrixCursor cursor = new MatrixCursor(new String[] { "score" });
                cursor.addRow(new Object[] { SCORE });
                return cursor;
            }
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case ACCOUNT:
                return "vnd.android.cursor.dir/vnd.yandex.account";
            case RETAIL:
            case SCORE_PATH:
                return "vnd.android.cursor.item/vnd.yandex.value";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        requireAccounts(uri);
        database.getWritableDatabase().insertWithOnConflict(AccountsDatabase.TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        onAccountsChanged(uri);
        return Uri.withAppendedPath(uri, values.getAsString(AccountsDatabase.NAME));
    }

    /**
     * Replaces the whole account list with the given rows.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        requireAccounts(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        boolean changed;
        db.beginTransaction();
        try {
            String before = rows(db);
            db.delete(AccountsDatabase.TABLE, null, null);
            for (ContentValues row : values) {
                db.insertWithOnConflict(AccountsDatabase.TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            changed = !before.equals(rows(db));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Announced only on a real change: the list written back on the announcement is the same.
        if (changed) {
            onAccountsChanged(uri);
        }
        return values.length;
    }

    private static String rows(SQLiteDatabase db) {
        StringBuilder rows = new StringBuilder();
        Cursor cursor = db.query(AccountsDatabase.TABLE, null, null, null, null, null, AccountsDatabase.NAME);
        try {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    rows.append(cursor.getString(i)).append('\u0000');
                }
                rows.append('\n');
            }
        } finally {
            cursor.close();
        }
        return rows.toString();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        requireAccounts(uri);
        int count = database.getWritableDatabase().delete(AccountsDatabase.TABLE, selection, selectionArgs);
        if (count > 0) {
            onAccountsChanged(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        requireAccounts(uri);
        int count = database.getWritableDatabase().update(AccountsDatabase.TABLE, values, selection, selectionArgs);
        if (count > 0) {
            onAccountsChanged(uri);
        }
        return count;
    }

    private static void requireAccounts(Uri uri) {
        if (match(uri) != ACCOUNT) {
            throw new IllegalArgumentException("Read-only or unknown uri " + uri);
        }
    }

    private void onAccountsChanged(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
        context.sendBroadcast(new Intent(ACTION_ACCOUNTS_CHANGED));
    }
}
