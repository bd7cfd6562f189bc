/*
 * Hands each thread its own empty class-to-stub map on first get; createMap can be overridden.
 */
package ru.yandex.common.stub;

import java.util.HashMap;

final class StubCacheThreadLocal extends ThreadLocal<HashMap<Class<?>, Object>> {

    @Override
    protected HashMap<Class<?>, Object> initialValue() {
        return createMap();
    }

    protected HashMap<Class<?>, Object> createMap() {
        return new HashMap<>();
    }
}
