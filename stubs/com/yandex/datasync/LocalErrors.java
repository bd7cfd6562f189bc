/*
 * Part of the stand-in for the DataSync client (a native engine no registry serves): the errors
 * the in-process store reports.
 */
package com.yandex.datasync;

import com.yandex.runtime.LocalError;

final class LocalErrors {
    private LocalErrors() {}

    /** The database a handle worked on was deleted; a reset moves the handle to the new one. */
    static final class Outdated implements OutdatedError {
        @Override
        public boolean isValid() {
            return true;
        }
    }

    static final class NotFound implements NotFoundError {
        @Override
        public boolean isValid() {
            return true;
        }
    }

    /** The account gave no token, so its database could not sync. */
    static final class Auth implements LocalError {
        final String message;

        Auth(String message) {
            this.message = message;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }
}
