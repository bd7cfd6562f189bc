package com.yandex.auth.reg.validation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The states of a form's fields, by field name. A null list tracks no field up front; an
 * unknown name gets a fresh state.
 */
public final class FieldStates {
    private final Map<String, FieldState> states = new HashMap<String, FieldState>();

    public FieldStates(List<String> fields) {
        if (fields != null) {
            for (String field : fields) {
                states.put(field, new FieldState());
            }
        }
    }

    public final FieldState get(String key) {
        FieldState state = states.get(key);
        if (state == null) {
            state = new FieldState();
            states.put(key, state);
        }
        return state;
    }
}
