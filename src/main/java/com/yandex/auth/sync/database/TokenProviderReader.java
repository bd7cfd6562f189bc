package com.yandex.auth.sync.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads a single value (first column of the first row) from a provider.
 */
public final class TokenProviderReader {
    private final ContentResolver resolver;

    public TokenProviderReader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Null when the provider is missing, refuses access or has no value.
     */
    public String readToken(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // missing provider or no permission
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
