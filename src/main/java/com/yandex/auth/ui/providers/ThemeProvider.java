package com.yandex.auth.ui.providers;

import android.app.Activity;
import android.content.Context;

import com.yandex.auth.AmTypes;
import com.yandex.auth.util.ThemeResources;

/**
 * Supplies the activity style and theme-specific resource ids for the UI.
 */
public abstract class ThemeProvider {
    public ThemeResources resources;

    public ThemeProvider(Context context) {
        // Built from the context's Resources once, at construction.
        resources = new ThemeResources(context.getResources());
    }

    public abstract AmTypes.Theme getTheme();
    /**
     * Стиль которому принадлежит данная тема UI
     */
    public abstract int getStyleResId();

    /**
     * Применяет текущую тему к активити через setTheme() передавая стиль,
     * возвращаемый getStyleResId
     */
    public final void applyTheme(Activity activity) {
        // Android applies a theme only to views inflated after setTheme, so call this before
        // setContentView.
        activity.setTheme(getStyleResId());
    }

    /**
     * Позволяет скорректировать id ресурса в зависимости от текущей темы, например,
     * чтобы использовать разные иконки в разные темах
     */
    public int resolveResId(int resId) {
        // By default ids pass through unchanged.
        return resId;
    }
}
