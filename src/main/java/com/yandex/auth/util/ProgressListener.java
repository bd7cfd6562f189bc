/*
 * One callback shows or hides progress; the other reports whether progress display is enabled.
 */
package com.yandex.auth.util;

public interface ProgressListener {
    void showProgress(boolean show);

    boolean isProgressEnabled();
}
