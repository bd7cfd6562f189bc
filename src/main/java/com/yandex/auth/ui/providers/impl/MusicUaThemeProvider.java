/*
 * Music variant that reports MUSIC_UA but keeps the same amMusicTheme style as its parent. It
 * differs only in theme value and in resolving resource ids with the "_music_ua" suffix, and being
 * final it allows no further overrides.
 */
package com.yandex.auth.ui.providers.impl;

import android.content.Context;

import com.yandex.auth.AmTypes;
import com.yandex.auth.R;

public final class MusicUaThemeProvider extends MusicThemeProvider {
    public MusicUaThemeProvider(Context context) {
        super(context);
    }


    @Override
    public final AmTypes.Theme getTheme() {
        return AmTypes.Theme.MUSIC_UA;
    }

    /**
     * Стиль которому принадлежит данная тема UI
     */
    @Override
    public final int getStyleResId() {
        return R.style.amMusicTheme;
    }

    @Override
    public final int resolveResId(int resId) {
        return resources.resolveWithSuffix(resId, "_music_ua");
    }
}
