/*
 * Stand-in for the DataSync client's not-found error (a native engine no registry serves).
 * Reported for a database that does not exist.
 */
package com.yandex.datasync;

public interface NotFoundError extends com.yandex.runtime.Error {
}
