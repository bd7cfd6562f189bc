package com.yandex.auth.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on only on the fifth click in quick succession (a hidden tap for the debug
 * report).
 */
public final class ReportClickListener implements View.OnClickListener {
    private static final int CLICKS = 5;
    private static final long WINDOW_MILLIS = 3000;

    private final View.OnClickListener target;
    private int count;
    private long firstClick;

    public ReportClickListener(View.OnClickListener target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (count == 0 || now - firstClick > WINDOW_MILLIS) {
            count = 0;
            firstClick = now;
        }
        count++;
        if (count >= CLICKS) {
            count = 0;
            target.onClick(v);
        }
    }
}
