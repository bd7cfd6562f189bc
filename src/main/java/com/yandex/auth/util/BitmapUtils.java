/*
 * Makes a new bitmap on each call and changes neither input.
 */
package com.yandex.auth.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public final class BitmapUtils {
    private BitmapUtils() {}

    /**
     * The bitmap scaled to the mask's size and cut to the mask's opaque shape.
     */
    public static Bitmap applyMask(Bitmap bitmap, BitmapDrawable maskDrawable) {
        Bitmap mask = maskDrawable.getBitmap();
        // ARGB_8888 gives the result an alpha channel, which the masking below needs.
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(mask, 0, 0, paint);
        // SRC_IN keeps the picture only where the mask drawn first has alpha, so the order of the
        // two draws matters.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect stretches the whole picture to the mask size, for example 200x100
        // onto 48x48, without keeping the aspect ratio.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, mask.getWidth(), mask.getHeight()), paint);
        return result;
    }
}
