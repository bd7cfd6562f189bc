/*
 * Keeps auth tokens in one SQLite table, one row per saved token, with the expiry stored as epoch
 * milliseconds. saveToken removes expired rows before it inserts. getTokens returns only unexpired
 * rows for a client and login, and turns the stored expiry back into seconds left. deleteToken
 * removes rows by token value. The write methods open the database themselves and close it in
 * finally, so callers pass no handle.
 */
package com.yandex.auth.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yandex.auth.login.AuthToken;
import com.yandex.auth.payment.PaymentParams;
import com.yandex.auth.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TokenDatabase extends SQLiteOpenHelper implements PaymentParams {

    public TokenDatabase(Context context) {
        // Schema version 1; raising it runs onUpgrade, which discards every stored token.
        super(context, "AccountManager.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE token(clientId TEXT, login TEXT, token TEXT, expires TEXT, type TEXT)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table rather than migrating it, so every saved token is lost on any version
        // change.
        db.execSQL("DROP TABLE IF EXISTS token");
        db.execSQL("CREATE TABLE token(clientId TEXT, login TEXT, token TEXT, expires TEXT, type TEXT)");
    }

    @Override
    public final void saveToken(AuthToken authToken, String login) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Expired rows are pruned on every save; rows with no expires value compare as NULL
            // and are never removed here.
            db.delete("token", "expires<?", new String[]{ String.valueOf((new Date()).getTime()) });
            ContentValues values = new ContentValues();
            values.put("clientId", authToken.userId);
            values.put("login", login);
            values.put("token", authToken.login);
            // expires is set only when the expiry parses to a date; otherwise the column stays
            // NULL, and the expires>? filter in getTokens never returns that row.
            if(AndroidUtils.toDate(authToken.expiresAt) != null) {
                values.put("expires", Long.valueOf(AndroidUtils.toDate(authToken.expiresAt).getTime()));
            }

            values.put("type", authToken.token);
            db.insert("token", null, values);
        } finally {
            db.close();
        }

    }

    @Override
    public final List<AuthToken> getTokens(String clientId, String login) {
        List<AuthToken> tokens = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] whereArgs = new String[]{login, clientId, String.valueOf((new Date()).getTime())};
        Cursor c = null;

        try {
            c = db.query("token", null, "clientId=? AND login=? AND expires>?", whereArgs, null, null, null);

            while (c.moveToNext()) {
                int ciIndex = c.getColumnIndex("clientId");
                int logIndex = c.getColumnIndex("token");
                int expIndex = c.getColumnIndex("expires");
                int typeIndex = c.getColumnIndex("type");
                String clientId_ = c.getString(ciIndex);
                String token = c.getString(logIndex);
                long expires = c.getLong(expIndex);
                String type = c.getString(typeIndex);
                // Lifetime in whole seconds left, clamped to at least 1: expiry 90500 ms ahead
                // gives 90. A row that passes its expiry between the query and this later clock
                // read gives 1 rather than zero or a negative number.
                AuthToken authToken = new AuthToken(token, Math.max(1L, (expires - System.currentTimeMillis()) / 1000L), type, null);
                authToken.userId = clientId_;
                tokens.add(authToken);
            }
        } finally {
            AndroidUtils.closeQuietly(c);
        }

        return tokens;
    }

    public final void deleteToken(String token) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Removes every row whose token column matches, whatever its client or login.
            db.delete("token", "token==?", new String[]{token});
        } finally {
            db.close();
        }

    }
}
