/*
 * Hands out one shared logger per tag and writes formatted INFO messages to the Android log when
 * that tag is loggable at INFO.
 */
package ru.yandex.common.stub;

import android.util.Log;

import java.util.HashMap;

public class TaggedLogger {
    public static TaggedLogger forClass(Class<?> class_) {
        return forTag(class_.getSimpleName());
    }

    public static TaggedLogger forTag(String tag) {
        // Tags are cut to 23 characters, so two names sharing their first 23 characters share one
        // logger.
        if (tag.length() > 23)
            tag = tag.substring(0, 23);
        TaggedLogger logger = loggers.get(tag);
        if (logger == null) {
            logger = new TaggedLogger(tag);
            loggers.put(tag, logger);
        }
        return logger;
    }


    public void log(String format, Object... args) {
        if (Log.isLoggable(tag, Log.INFO))
            Log.i(tag, String.format(format, args));
    }

    private static final HashMap<String, TaggedLogger> loggers = new HashMap<>();

    private final String tag;

    private TaggedLogger(String tag) {
        this.tag = tag;
    }
}
