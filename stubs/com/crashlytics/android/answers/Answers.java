/*
 * Stand-in for the Answers event kit of the Crashlytics SDK: keeps each logged event in memory
 * and logs it; nothing is sent anywhere.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Answers {
    private static final Answers INSTANCE = new Answers();
    private final List<String> events = new ArrayList<String>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public synchronized void logCustom(CustomEvent event) {
        events.add(event.toString());
        Log.i("Answers", event.toString());
    }

    /** The events logged so far in this process. */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(events);
    }
}
