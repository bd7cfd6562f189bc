package com.yandex.auth.reg.data;

/**
 * One error of a registration field. Type 2 carries a whole server code such as "code.invalid"
 * (looked up in ServerCodeErrorMessages); type 1 a field validation code such as "badphonenumber".
 */
public class FieldError {
    public String field;
    public String code;
    public String title;
    public String message;
    public boolean suppressed;
    private int type = 1;

    public FieldError(String title, String message, String field) {
        this.title = title;
        this.message = message;
        this.field = field;
    }

    /**
     * A server code "field.reason" names its field before the dot.
     */
    public static FieldError fromServerCode(String code) {
        int dot = code.indexOf('.');
        FieldError error = new FieldError(null, null, dot > 0 ? code.substring(0, dot) : code);
        error.code = code;
        error.type = 2;
        return error;
    }

    public static FieldError fromValidation(String field, String code) {
        FieldError error = new FieldError(null, null, field);
        error.code = code;
        return error;
    }

    public final int getType() {
        return type;
    }

    public final String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FieldError{" + field + ", " + code + ", " + message + "}";
    }
}
