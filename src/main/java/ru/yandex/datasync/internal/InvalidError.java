/*
 * Error reported to listeners when a snapshot fails; it always reports itself invalid.
 */
package ru.yandex.datasync.internal;

import com.yandex.runtime.LocalError;

class InvalidError implements LocalError {
    InvalidError(SyncedModel owner) {
        this.owner = owner;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    final SyncedModel owner;
}
