/*
 * Fails with an AssertionError, not a NullPointerException, when given null.
 */
package ru.yandex.common.stub;

public class Checks {
    public static <T> void requireNonNull(T obj) {
        if (obj == null) {
            throw new AssertionError("Null value is not allowed");
        }
    }
}
