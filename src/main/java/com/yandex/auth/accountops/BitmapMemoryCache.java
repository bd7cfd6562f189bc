/*
 * LRU cache whose capacity counts bitmap bytes; for example a 100x100 ARGB_8888 bitmap has 400 row
 * bytes and costs 40000.
 */
package com.yandex.auth.accountops;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

final class BitmapMemoryCache extends LruCache<String, Bitmap> {
    BitmapMemoryCache() {
        // 4 MiB, measured in bitmap bytes
        super(4194304);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
