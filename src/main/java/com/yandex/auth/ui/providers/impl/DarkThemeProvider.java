/*
 * Dark theme provider that reports DARK and the AmDarkTheme style. It maps resource ids through
 * resolveWithSuffix with "_dark", which AvatarDrawable uses to pick its placeholder image.
 */
package com.yandex.auth.ui.providers.impl;

import android.content.Context;

import com.yandex.auth.AmTypes;
import com.yandex.auth.R;
import com.yandex.auth.ui.providers.ThemeProvider;

public final class DarkThemeProvider extends ThemeProvider {
    public DarkThemeProvider(Context context) {
        super(context);
    }

    @Override
    public final AmTypes.Theme getTheme() {
        return AmTypes.Theme.DARK;
    }

    @Override
    public final int getStyleResId() {
        return R.style.AmDarkTheme;
    }

    @Override
    public final int resolveResId(int resId) {
        return resources.resolveWithSuffix(resId, "_dark");
    }
}
