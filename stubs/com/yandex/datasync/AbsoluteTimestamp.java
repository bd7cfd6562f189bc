/*
 * Stand-in for the DataSync client's timestamp field value (a native engine no registry serves).
 * Seconds since the epoch.
 */
package com.yandex.datasync;

public final class AbsoluteTimestamp {
    final long value;

    public AbsoluteTimestamp(long value) {
        this.value = value;
    }
}
