package com.yandex.auth.reg;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells the screen each time the registration root view is laid out again.
 */
final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final BaseRegistrationFragment.PhoneResultListener owner;
    private final View view;

    LayoutListener(BaseRegistrationFragment.PhoneResultListener owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        owner.onLayoutChanged(view);
    }
}
