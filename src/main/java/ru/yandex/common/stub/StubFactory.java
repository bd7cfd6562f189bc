/*
 * Builds no-op implementations of interfaces as dynamic proxies answered by one shared
 * DefaultValueHandler, and caches one per interface per thread.
 */
package ru.yandex.common.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class StubFactory {
    /**
     * Each thread builds and keeps its own stub, so stubs from two threads are different objects;
     * class_ must be an interface or Proxy throws.
     */
    public static <T> T getStub(Class<T> class_) {
        @SuppressWarnings("unchecked")
        T result = (T) stubCache.get().get(class_);
        if (result == null) {
            result = newStub(class_);
            stubCache.get().put(class_, result);
        }
        return result;
    }

    public static <T> T orStub(T value, Class<T> class_) {
        if (value != null)
            return value;
        return getStub(class_);
    }

    /// Helpers

    private static <T> T newStub(Class<T> class_) {
        @SuppressWarnings("unchecked")
        T result = (T) Proxy.newProxyInstance(class_.getClassLoader(), new Class<?>[]{class_}, defaultHandler);
        return result;
    }

    static final InvocationHandler defaultHandler = new DefaultValueHandler();

    private static final ThreadLocal<HashMap<Class<?>, Object>> stubCache = new StubCacheThreadLocal();
}
