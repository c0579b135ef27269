/*
 * Creates an object by class name through the public constructor whose parameter types exactly
 * match argTypes; lookup and constructor failures surface as checked exceptions.
 */
package com.pelnevia.baselib.utils;

import java.lang.reflect.InvocationTargetException;

public final class ReflectUtils {
    public ReflectUtils() {
    }

    public static Object newInstance(String name, Class[] argTypes, Object[] args) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return Class.forName(name).getConstructor(argTypes).newInstance(args);
    }
}
