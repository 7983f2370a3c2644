/*
 * Wraps Java reflection so objects can be created and methods called from class and method names
 * given as strings.
 */
package com.meizu.statsapp.v3.utils.reflect;

import java.lang.reflect.Method;

/**
 * Creates objects and calls methods by name.
 */
public class ReflectHelper {

    public static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    public static Object invoke(Object target, String method, Class[] types, Object[] args) throws Exception {
        // getMethod finds only public methods, inherited ones included, matching the exact
        // parameter types.
        Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }
}
