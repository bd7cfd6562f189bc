package com.yandex.auth.util;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * When a screen is laid out again with another height (e.g. the keyboard opened), keeps the
 * focused field in view.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View root;
    private final Fragment owner;
    private int lastHeight;

    public LayoutListener(View root, Fragment owner) {
        this.root = root;
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        int height = root.getHeight();
        if (height == lastHeight || owner.getActivity() == null) {
            return;
        }
        lastHeight = height;
        View focused = root.findFocus();
        if (focused != null) {
            Rect rect = new Rect(0, 0, focused.getWidth(), focused.getHeight());
            focused.requestRectangleOnScreen(rect);
        }
    }
}
