package com.yandex.auth.exceptions;

/**
 * The account has no x-token (password), so nothing can be done on its behalf.
 */
public class EmptyXTokenException extends AmException {
    public EmptyXTokenException(String message) {
        super(message);
    }
}
