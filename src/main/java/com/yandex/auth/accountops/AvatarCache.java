/*
 * Keeps a single process-wide LRU cache of avatar bitmaps keyed by string and sized in bytes by
 * BitmapMemoryCache. AvatarLoadListener is the callback for one bitmap load. It masks the bitmap
 * when a mask was given, stores the result under its user id, then points the holder's
 * AvatarDrawable at it and asks the drawable to redraw.
 */
package com.yandex.auth.accountops;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.yandex.auth.ui.drawable.avatar.AvatarDrawable;
import com.yandex.auth.ui.providers.ThemeProvider;
import com.yandex.auth.util.BitmapUtils;

import java.lang.ref.WeakReference;

public final class AvatarCache {
    private static final Object instanceLock = new Object();
    public ThemeProvider themeProvider;
    private LruCache<String, Bitmap> cache = new BitmapMemoryCache();
    private static volatile AvatarCache instance;

    /**
     * Lazy singleton with double-checked locking on instanceLock; the volatile field makes the
     * fully constructed cache visible to other threads.
     */
    public static AvatarCache getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AvatarCache();
                }
            }
        }
        return instance;
    }

    public final void put(String key, Bitmap avatar) {
        cache.put(key, avatar);
    }

    public final Bitmap get(String key) {
        // LruCache rejects null keys with an exception, so a null key is answered with null here
        // instead.
        if (key == null) {
            return null;
        }
        return cache.get(key);
    }

    public final class AvatarLoadListener implements Response.ErrorListener, Response.Listener<Bitmap> {
        private BitmapDrawable drawable;
        private AvatarHolder holder;
        private String key;

        public AvatarLoadListener(String userId, BitmapDrawable mask, AvatarHolder holder) {
            this.key = userId;
            this.holder = holder;
            this.drawable = mask;
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }

        @Override
        public void onResponse(Bitmap bitmap) {
            Bitmap newBitmap = bitmap;
            if (drawable != null) {
                newBitmap = BitmapUtils.applyMask(bitmap, drawable);
            }
            put(key, newBitmap);
            if (holder != null) {
                // The drawable gets only a weak reference, so the strong reference held by the
                // cache entry is what keeps the bitmap alive until LRU eviction.
                AvatarDrawable.setBitmapRef(holder.avatar, new WeakReference<Bitmap>(newBitmap));
                holder.avatar.invalidateSelf();
            }
        }
    }

    public static final class AvatarHolder {
        public AvatarDrawable avatar;

        public AvatarHolder(AvatarDrawable avatar) {
            this.avatar = avatar;
        }

    }
}
