/*
 * Stand-in for the map runtime's Java face of a native error (native engine, not served by a
 * registry): valid while it holds a handle.
 */
package com.yandex.runtime.internal;

import com.yandex.runtime.Error;
import com.yandex.runtime.NativeObject;

public class ErrorBinding implements Error {
    private final NativeObject nativeObject;

    protected ErrorBinding(NativeObject nativeObject) {
        this.nativeObject = nativeObject;
    }

    @Override
    public boolean isValid() {
        return nativeObject != null;
    }
}
