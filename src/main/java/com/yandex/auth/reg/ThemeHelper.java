package com.yandex.auth.reg;

import com.yandex.auth.AmTypes;
import com.yandex.auth.ui.providers.ThemeProvider;

/**
 * Theme of the registration screen being shown (set when a registration screen attaches).
 */
final class ThemeHelper {
    static ThemeProvider provider;

    private ThemeHelper() {
    }

    static int themedLayout(int layoutId) {
        return provider == null ? layoutId : provider.resolveResId(layoutId);
    }

    static AmTypes.Theme currentTheme() {
        return provider == null ? null : provider.getTheme();
    }
}
