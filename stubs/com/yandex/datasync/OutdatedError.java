/*
 * Stand-in for the DataSync client's outdated error (a native engine no registry serves). Reported
 * when the database a handle works on was replaced; a reset reopens it.
 */
package com.yandex.datasync;

public interface OutdatedError extends com.yandex.runtime.Error {
}
