/*
 * bind registers one controller as the text listener of each input and runs the check once, so the
 * buttons start in the right state. Later text changes rerun the check through TextWatcherBase,
 * and each run looks at all the inputs.
 */
package com.yandex.auth.util;

import android.view.View;
import android.widget.EditText;

/**
 * Enables the buttons only while every shown input has text.
 */
public final class ButtonStateController extends TextWatcherBase {
    private final EditText[] inputs;
    private final View[] buttons;

    private ButtonStateController(EditText[] inputs, View[] buttons) {
        this.inputs = inputs;
        this.buttons = buttons;
    }

    public static ButtonStateController bind(EditText input, View button) {
        return bind(new EditText[] { input }, new View[] { button });
    }

    public static ButtonStateController bind(EditText[] inputs, View[] buttons) {
        ButtonStateController controller = new ButtonStateController(inputs, buttons);
        for (EditText input : inputs) {
            if (input != null) {
                input.addTextChangedListener(controller);
            }
        }
        // Without this first call, the buttons keep whatever enabled state they had until the user
        // types.
        controller.onTextChanged();
        return controller;
    }

    @Override
    protected void onTextChanged() {
        boolean filled = true;
        for (EditText input : inputs) {
            // Hidden or gone inputs and null entries are ignored, and whitespace-only text counts
            // as empty.
            if (input != null && input.getVisibility() == View.VISIBLE && input.getText().toString().trim().length() == 0) {
                filled = false;
            }
        }
        for (View button : buttons) {
            if (button != null) {
                button.setEnabled(filled);
            }
        }
    }
}
