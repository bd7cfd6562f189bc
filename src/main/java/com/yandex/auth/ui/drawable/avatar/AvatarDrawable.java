/*
 * Draws an account avatar bitmap stretched into the given bounds. It looks the bitmap up first
 * through a weak reference, then in the shared AvatarCache under the avatar URL key. On a miss it
 * draws a themed placeholder, which is itself cached, and queues a Volley ImageRequest whose
 * listener receives the key, the shared mask and this drawable's AvatarHolder. Subclasses call
 * drawAvatar with their own bounds and share the protected paint.
 */
package com.yandex.auth.ui.drawable.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.android.volley.toolbox.ImageRequest;
import com.yandex.auth.R;
import com.yandex.auth.accountops.AvatarCache;
import com.yandex.auth.accountops.ClientInfo;

import java.lang.ref.WeakReference;

/**
 * Кастомный drawable для аватара аккаунта
 */
public class AvatarDrawable extends Drawable {

    /**
     * Loaded once from the resources of the first instance built, then shared by every instance.
     */
    private static BitmapDrawable maskDrawable;

    protected final Paint paint = new Paint();

    private String cacheKey;
    private Context context;
    /**
     * Weak, so the bitmap can be reclaimed; once it is cleared, the next draw falls back to the
     * cache lookup.
     */
    private WeakReference<Bitmap> bitmapRef;
    /**
     * Created per instance and handed to each network listener so a loaded avatar can reach this
     * drawable.
     */
    private AvatarCache.AvatarHolder callback = new AvatarCache.AvatarHolder(this);

    public AvatarDrawable(Context context, String cacheKey) {
        this.context = context;
        this.cacheKey = cacheKey;

        if (maskDrawable == null) {
            maskDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.am_ic_avatar_mask);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawAvatar(canvas, getBounds());
    }

    protected final void drawAvatar(Canvas canvas, Rect bounds) {
        Bitmap bitmap = null;
        if (bitmapRef != null) {
            bitmap = bitmapRef.get();
        }

        if (bitmap == null) {

            AvatarCache cache = AvatarCache.getInstance();
            Context context = this.context;
            String key = cacheKey;
            AvatarCache.AvatarHolder callback = this.callback;
            BitmapDrawable mask = maskDrawable;
            int resId = R.drawable.am_ic_avatar_empty;

            bitmap = cache.get(key);

            // Если нет в кеше, берём заглушку из ресурсов и запрашиваем аватар по сети
            if (bitmap == null) {
                // Placeholder key is the resource id as a decimal string, plus "_" and the theme's
                // text when a provider is set, so each theme caches its own placeholder.
                String cacheKey = String.valueOf(resId);
                if (cache.themeProvider != null) {
                    cacheKey += "_" + cache.themeProvider.getTheme().toString();
                }
                bitmap = cache.get(cacheKey);

                if (bitmap == null) {
                    int drawRes;
                    if (cache.themeProvider != null) {
                        drawRes = cache.themeProvider.resolveResId(resId);
                    } else {
                        drawRes = resId;
                    }
                    bitmap = BitmapFactory.decodeResource(context.getResources(), drawRes);
                    cache.put(cacheKey, bitmap);
                }

                // This runs on each draw that misses the cache; with a null key only the
                // placeholder is drawn.
                if (key != null) {
                    AvatarCache.AvatarLoadListener listener = cache.new AvatarLoadListener(key, mask, callback);
                    // In Volley the key is the URL, 0 and 0 as max sizes decode at full size, and
                    // the listener handles both success and error.
                    ImageRequest request = new ImageRequest(key, listener, 0, 0, null, null, listener);
                    ClientInfo.getRequestQueue().add(request);
                }
            }
        }

        // Clears state that a subclass such as StrokedAvatarDrawable left in the shared paint,
        // like color and stroke style.
        paint.reset();
        paint.setFilterBitmap(false);
        paint.setAntiAlias(true);

        if (bitmap != null) {
            paint.setAlpha(0xFF);
            // A null source rect stretches the whole bitmap into bounds without keeping its aspect
            // ratio.
            canvas.drawBitmap(bitmap, null,  bounds, paint);
        }

        paint.setXfermode(null);
        maskDrawable.getPaint().setXfermode(null);
        paint.reset();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // UNKNOWN gives no opacity promise to the framework.
        return PixelFormat.UNKNOWN;
    }

    public static WeakReference setBitmapRef(AvatarDrawable avatarDrawable, WeakReference bitmapRef) {
        return avatarDrawable.bitmapRef = bitmapRef;
    }
}
