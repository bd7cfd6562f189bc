/*
 * Unchecked exception carrying only a message, so no throws clause is needed.
 */
package ru.yandex.datasync.internal;

class SyncException extends RuntimeException {

    public SyncException(String s) {
        super(s);
    }
}
