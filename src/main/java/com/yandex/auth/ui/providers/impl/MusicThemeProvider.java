/*
 * Extends the light provider but overrides all three of its methods. It reports MUSIC and the
 * amMusicTheme style, and resolves resource ids with the "_music" suffix.
 */
package com.yandex.auth.ui.providers.impl;

import android.content.Context;

import com.yandex.auth.AmTypes;
import com.yandex.auth.R;

public class MusicThemeProvider extends LightThemeProvider {
    public MusicThemeProvider(Context context) {
        super(context);
    }

    @Override
    public AmTypes.Theme getTheme() {
        return AmTypes.Theme.MUSIC;
    }

    /**
     * Стиль которому принадлежит данная тема UI
     */
    @Override
    public int getStyleResId() {
        return R.style.amMusicTheme;
    }

    @Override
    public int resolveResId(int resId) {
        return resources.resolveWithSuffix(resId, "_music");
    }
}
