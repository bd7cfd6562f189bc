/*
 * Base for form validators. It keeps a per-field state table built from the subclass's field list
 * and lets callers set each field's state. It tells a listener when a field's state or error
 * message changes. Subclasses decide validity by checking which fields are in the filled state
 * (1).
 */
package com.yandex.auth.reg.validation;

import android.content.SharedPreferences;

import com.yandex.auth.analytics.AnalyticsReporter;
import com.yandex.auth.reg.data.FieldError;

import java.util.List;

public abstract class Validation {
    private StateListener listener;
    public FieldStates states;
    
    public Validation(StateListener listener) {
        // getFields is a subclass override called from this constructor, so it must not rely on
        // subclass instance fields, which are still unset here; the static arrays used by the
        // subclasses work.
        states = new FieldStates(getFields());
        this.listener = listener;
    }

    public interface StateListener {
        void onStateChanged(FieldStates states);
    }
    
    public abstract List<String> getFields();
    
    public abstract boolean isValid(SharedPreferences prefs);
    
    public final void setState(String key, int state) {
        updateState(key, state, null, null);
    }
    
    public final void updateState(String key, int state, String message, String type) {
        FieldState fieldState = states.get(key);
        
        int oldState = fieldState.state;
        String oldMessage = fieldState.message;
        
        fieldState.state = state;
        fieldState.message = message;
        fieldState.type = type;

        // State 2 is the error state; a changed error message also counts as a change.
        if (listener != null && (oldState != state || state == 2 && !android.text.TextUtils.equals(message, oldMessage))) {
            if (2 == state) {
                AnalyticsReporter.report(new FieldError(message, message, key));
            }
            listener.onStateChanged(states);
        }
    }
    
    public final boolean isFilled(String key) {
        return states.get(key).state == 1;
    }
}
