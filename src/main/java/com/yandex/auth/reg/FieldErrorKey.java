/*
 * Composite map key pairing a form field with an error code, compared by value on both parts.
 */
package com.yandex.auth.reg;

final class FieldErrorKey {
    private final String field;
    private final String error;

    public FieldErrorKey(String field, String error) {
        this.field = field;
        this.error = error;
    }

    @Override
    public final int hashCode() {
        // Both field and error must be non-null, since hashCode and equals dereference them.
        return field.hashCode() + error.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof FieldErrorKey) {
            final FieldErrorKey another = (FieldErrorKey) obj;
            return error.equals(another.error) && field.equals(another.field);
        } else {
            return false;
        }
    }
}
