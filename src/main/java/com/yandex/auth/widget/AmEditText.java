/*
 * An EditText that can take on a valid or an error look through custom drawable states. setState
 * stores the value and refreshes the drawable state. onCreateDrawableState then merges the
 * matching attribute so state-list drawables can react, while zero or any other value adds
 * neither.
 */
package com.yandex.auth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.yandex.auth.R;

public class AmEditText extends EditText {
    static final class State {
        public static final int VALID = 1;
        public static final int ERROR = 2;

        protected State() {
        }
    }

    private static final int[] validStateSet = new int[]{
            R.attr.state_valid
    };
    private static final int[] errorStateSet = new int[]{
            R.attr.state_error
    };

    private int state;

    public AmEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are reserved beyond the caller's request so the merged custom attribute
        // fits in the returned array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (state != 0) {
            switch (state) {
                case State.VALID:
                    mergeDrawableStates(drawableState, validStateSet);
                    break;
                case State.ERROR:
                    mergeDrawableStates(drawableState, errorStateSet);
                    break;
            }
        }
        return drawableState;
    }

    public void setState(int state) {
        this.state = state;
        // Without this refresh the new state would not reach the drawables until something else
        // refreshed them.
        refreshDrawableState();
    }

    public void setValidState() {
        setState(State.VALID);
    }

    public void setErrorState() {
        setState(State.ERROR);
    }
}
