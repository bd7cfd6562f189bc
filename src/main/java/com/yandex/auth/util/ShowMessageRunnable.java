/*
 * Each call to run shows the stored message as a long toast, so it can be passed wherever a
 * Runnable is taken.
 */
package com.yandex.auth.util;

import android.app.Activity;
import android.widget.Toast;

public final class ShowMessageRunnable implements Runnable {
    private final Activity activity;
    private final String message;

    public ShowMessageRunnable(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
