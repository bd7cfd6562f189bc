package com.yandex.auth.util;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
        if (input != null && input.getError() != null) {
            input.setError(null);
        }
    }
}
