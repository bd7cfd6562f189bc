/*
 * Light theme provider that reports LIGHT and the AmLightTheme style. It keeps the base
 * resolveResId, so resource ids pass through unchanged.
 */
package com.yandex.auth.ui.providers.impl;

import android.content.Context;

import com.yandex.auth.AmTypes;
import com.yandex.auth.R;
import com.yandex.auth.ui.providers.ThemeProvider;

public class LightThemeProvider extends ThemeProvider {
    public LightThemeProvider(Context context) {
        super(context);
    }

    @Override
    public AmTypes.Theme getTheme() {
        return AmTypes.Theme.LIGHT;
    }

    @Override
    public int getStyleResId() {
        return R.style.AmLightTheme;
    }
}
