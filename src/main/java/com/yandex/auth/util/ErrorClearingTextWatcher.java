package com.yandex.auth.util;

import android.widget.EditText;
import android.widget.TextView;

import com.yandex.auth.base.ProgressFragment;

/**
 * Hides a field's error text (and the field's own error mark) as soon as the user types.
 */
public final class ErrorClearingTextWatcher extends TextWatcherBase {
    private final EditText input;
    private final TextView errorView;

    public ErrorClearingTextWatcher(EditText input, TextView errorView) {
        this.input = input;
        this.errorView = errorView;
    }

    @Override
    protected void onTextChanged() {
        if (errorView != null) {
            // Hidden by height, as the fragment hides it, so that ProgressFragment.showView brings it back.
            ProgressFragment.hideView(errorView);
        }
        if (input != null && input.getError() != null) {
            input.setError(null);
        }
    }
}
