/*
 * Native-backed NotFoundError: it adds no members and passes the handle to ErrorBinding, only
 * giving the object the NotFoundError type.
 */
package com.yandex.datasync.internal;

import com.yandex.datasync.NotFoundError;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.internal.ErrorBinding;

public class NotFoundErrorBinding extends ErrorBinding implements NotFoundError {
    protected NotFoundErrorBinding(NativeObject handle) {
        super(handle);
    }
}
