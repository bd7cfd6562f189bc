package com.yandex.auth.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that only wants to know that the text changed.
 */
public abstract class TextWatcherBase implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged();
    }

    protected abstract void onTextChanged();
}
