/*
 * Draws a ring arc around the avatar, then the avatar inside it. draw derives two rects from the
 * bounds: strokeBounds, inset by half the stroke width so the stroke stays inside the bounds, and
 * innerBounds, inset by the full stroke width plus avatarInset, which it passes to drawAvatar.
 * setStrokeProgress stores the sweep angle and redraws, and fullStroke overrides it with 360.
 */
package com.yandex.auth.ui.drawable.avatar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.yandex.auth.R;

/**
 * Каустомный drawable для аватара аккаунта, отличается от {@link AvatarDrawable} наличием
 * обводки, точнее кольца вокруг аватара, которое можно постепенно рисовать (или полностью),
 * указывая прогресс (сколько рисовать).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StrokedAvatarDrawable extends AvatarDrawable {

    private final Rect innerBounds = new Rect();
    private final RectF strokeBounds = new RectF();
    /**
     * Sweep in degrees from the top; at 0 or below no ring is drawn unless fullStroke is set.
     */
    private float strokeProgress = 0;
    private int strokeWidth;
    private int strokeColor;
    private int avatarInset;

    // Если true, игнорирует strokeProgress и всегда рисует полное кольцо вокруг аватара
    public boolean fullStroke = false;

    public StrokedAvatarDrawable(Context context, String avatarAlias) {
        super(context, avatarAlias);

        Resources res = context.getResources();
        strokeWidth = res.getDimensionPixelOffset(R.dimen.am_avatar_switcher_stroke_width);
        strokeColor = res.getColor(R.color.am_yellow_yandex);
        avatarInset = res.getDimensionPixelOffset(R.dimen.am_account_avatar_offset);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        strokeBounds.set(bounds);
        // Example: 100x100 bounds with an 8 px stroke give a stroke rect of (4,4)-(96,96), and a
        // stroke centred on it covers 0 to 100.
        strokeBounds.inset(strokeWidth / 2f, strokeWidth / 2f);
        innerBounds.set(bounds);
        // Same example gives (8,8)-(92,92), which is shrunk further by avatarInset before the
        // avatar is drawn.
        innerBounds.inset(strokeWidth, strokeWidth);

        paint.reset();
        paint.setFilterBitmap(false);
        paint.setAntiAlias(true);

        // Рисуем обводку
        if (fullStroke || strokeProgress > 0) {
            final float degrees = fullStroke ? 360f : strokeProgress;
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // In Android, -90 starts the arc at twelve o'clock and a positive sweep runs
            // clockwise.
            canvas.drawArc(strokeBounds, -90f, degrees, false, paint);
        }

        // Выполняем прозрачную заливку сохраняя все нарисованное
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST_OVER);
        paint.reset();

        // Рисуем аватар
        innerBounds.inset(avatarInset, avatarInset);
        // drawAvatar resets the shared paint both before and after drawing the bitmap.
        super.drawAvatar(canvas, innerBounds);
    }

    public void setStrokeProgress(float strokeProgress) {
        this.strokeProgress = strokeProgress;
        // invalidateSelf asks the drawable's callback to redraw with the new sweep.
        invalidateSelf();
    }

}
