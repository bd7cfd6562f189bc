package com.yandex.auth.reg.validation;

/**
 * State of one form field: 0 unchecked, 1 filled/valid, 2 error (with message and type).
 */
public final class FieldState {
    public int state;
    public String message;
    public String type;
}
