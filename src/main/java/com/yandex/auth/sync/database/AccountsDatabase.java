/*
 * Creates and versions the single accounts table behind this package's provider, and derives the
 * provider's content uri from the package's registered AM provider info. An upgrade drops the
 * table and recreates it, so stored rows do not survive a version change.
 */
package com.yandex.auth.sync.database;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.yandex.auth.sync.AmDetector;
import com.yandex.auth.util.ContextHolder;

/**
 * The SQLite store behind this package's AM provider (table "accounts"), and the provider's own
 * address.
 */
public final class AccountsDatabase extends SQLiteOpenHelper {
    public static final String TABLE = "accounts";
    public static final String NAME = "name";
    public static final String PASSWORD = "password";
    public static final String TYPE = "type";
    public static final String AFFINITY = "affinity";
    public static final String EXTRA_DATA = "extra_data";

    public AccountsDatabase(Context context) {
        super(context, "am_accounts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The name is the primary key, so two rows cannot share one account name.
        db.execSQL("CREATE TABLE accounts(name TEXT PRIMARY KEY, password TEXT, type TEXT, affinity TEXT, extra_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS accounts");
        onCreate(db);
    }

    /**
     * The authority of this package's AM provider; the package name when it has none.
     */
    public static String getSelfAuthority() {
        // Needs ContextHolder to be set first; otherwise the calls below fail on a null context.
        Context context = ContextHolder.getContext();
        ProviderInfo info = AmDetector.getProviderInfo(context.getPackageManager(), context.getPackageName());
        // A provider may list several authorities separated by semicolons, and only the first one
        // is used; for example, "a.b;c.d" gives "a.b".
        return info != null ? info.authority.split(";")[0] : context.getPackageName();
    }

    public static Uri getContentUri() {
        return new Uri.Builder().scheme("content").authority(getSelfAuthority()).build();
    }
}
