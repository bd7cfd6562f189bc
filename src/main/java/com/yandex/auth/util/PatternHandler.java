package com.yandex.auth.util;

import java.util.regex.Pattern;

/**
 * A URL pattern of the web view and what to do when a loaded URL matches it.
 */
public final class PatternHandler {
    public interface PatternCallback {
        void onUrlLoaded(String url);
    }

    public final Pattern pattern;
    public final PatternCallback callback;

    public PatternHandler(Pattern pattern, PatternCallback callback) {
        this.pattern = pattern;
        this.callback = callback;
    }
}
