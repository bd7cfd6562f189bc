/*
 * Stand-in for the map runtime's handle to a native object (native engine, not served by a
 * registry). The JVM host has no native side: the handle is a plain number that release() hands
 * out once.
 */
package com.yandex.runtime;

public class NativeObject {
    private long handle;

    public NativeObject(long handle) {
        this.handle = handle;
    }

    public synchronized long release() {
        long result = handle;
        handle = 0;
        return result;
    }
}
