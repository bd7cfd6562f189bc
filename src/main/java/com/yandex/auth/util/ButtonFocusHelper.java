/*
 * One listener instance is shared by every EditText under a root view. attach walks the view tree
 * recursively to register it, and onEditorAction turns a done, go or enter press into a click on
 * the stored button.
 */
package com.yandex.auth.util;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The keyboard's done/go key in any input of a screen presses the screen's main button (when it
 * is enabled).
 */
public final class ButtonFocusHelper implements TextView.OnEditorActionListener {
    private final View button;

    public ButtonFocusHelper(View button) {
        this.button = button;
    }

    public static void attach(ButtonFocusHelper helper, View root) {
        // An EditText is registered and not descended into; views that are neither an EditText nor
        // a group are skipped.
        if (root instanceof EditText) {
            ((EditText) root).setOnEditorActionListener(helper);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                attach(helper, group.getChildAt(i));
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || enterKey) {
            if (button != null && button.isEnabled() && button.getVisibility() == View.VISIBLE) {
                button.performClick();
                // Returning true consumes the action, so the keyboard's default handling does not
                // also run; returning false leaves the action to the system.
                return true;
            }
        }
        return false;
    }
}
