/*
 * Stand-in for the map runtime's listener subscription (native engine, not served by a registry):
 * turns a Java listener into its native counterpart.
 */
package com.yandex.runtime.subscription;

import com.yandex.runtime.NativeObject;

public abstract class Subscription<T> {
    public abstract NativeObject createNativeListener(T listener);
}
