/*
 * Gives proxied calls a zero-like result chosen by the method's primitive return type, from a map
 * filled once in the constructor.
 */
package ru.yandex.common.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;

final class DefaultValueHandler implements InvocationHandler {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    {
        // Unlisted return types, void and object types included, get null; hashCode on a stub
        // gives 0 and equals gives false.
        return defaultValues.get(method.getReturnType());
    }

    DefaultValueHandler() {
        defaultValues.put(boolean.class, false);

        defaultValues.put(int.class, 0);
        defaultValues.put(float.class, 0F);
        defaultValues.put(double.class, 0.0D);

        defaultValues.put(byte.class, (byte) 0);
        defaultValues.put(short.class, (short) 0);
        defaultValues.put(long.class, 0L);

        defaultValues.put(char.class, ' ');
    }

    private final HashMap<Class<?>, Object> defaultValues = new HashMap<>();
}
