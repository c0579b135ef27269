/*
 * Wraps Java reflection so that reading or writing a field and invoking a method do not throw:
 * failures are logged through LogUtils and turned into a null or false result. The scope argument
 * picks the lookup: 1 finds public members, including inherited ones, through getField or
 * getMethod, and 2 finds members declared on the class itself at any access level through
 * getDeclaredField or getDeclaredMethod. findField and findMethod do the lookup and return null on
 * failure. The get, set and invoke helpers call setAccessible before use, so private members can
 * be reached too.
 */
package com.tencent.tcr.sdk.hide.utils;

import com.tencent.component.utils.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtils {

    /**
     * Reads the field from owner, which may be null for a static field. If findField returns null
     * for an unknown scope or a missing name, setAccessible throws, the catch logs it and the
     * method returns null, so null means either a failure or a stored null.
     */
    public static Object getFieldValue(Class<?> cls, String fieldName, Object owner, int scope) {
        Object value;
        try {
            Field field = findField(cls, fieldName, scope);
            field.setAccessible(true);
            value = field.get(owner);
        } catch (Throwable e) {
            LogUtils.error("ReflectUtils", "fail to get " + fieldName +
                " of " + cls + " with " + owner + " and scope " + scope + " because " + e.getMessage() +
                " cause:" + e.getCause());
            value = null;
        }
        return value;
    }

    /**
     * Loads clsName through the given loader and runs its static initializer, since initialize is
     * true, then invokes the method on caller, which is null for static methods. It returns the
     * method's result, and null both for void methods and on any failure.
     */
    public static Object invokeMethod(String clsName, String methodName, Class<?>[] params,
        Object caller, Object[] args, int scope, ClassLoader loader) {
        Class<?> cls = null;
        Object value = null;
        try {
            cls = Class.forName(clsName, true, loader);
        } catch (Throwable e) {
            LogUtils.error("ReflectUtils", "fail to invoke method " + methodName +
                " of " + clsName + " because " + e.getMessage() + " cause:" + e.getCause());
            return value;
        }
        try {
            Method method = findMethod(cls, methodName, params, scope);
            method.setAccessible(true);
            value = method.invoke(caller, args);
        } catch (InvocationTargetException e) {
            LogUtils.error("ReflectUtils", "fail to invoke method " + methodName +
                " of " + cls + " with scope " + scope + " because " + e.getMessage() + " cause:" +
                e.getCause() + " target message:" + e.getTargetException().getMessage() + " target cause:" +
                e.getTargetException().getCause());
        } catch (Throwable e) {
            LogUtils.error("ReflectUtils",
                "fail to invoke method " + methodName +
                " of " + cls + " with scope " + scope + " because " + e.getMessage() + " cause:" + e.getCause());
        }
        return value;
    }

    public static Field findField(Class<?> cls, String name, int scope) {
        Field field = null;
        try {
            // Scope 1 covers public members only but also searches superclasses. Scope 2 covers
            // any access level but only this class, so an inherited non-public field needs its
            // declaring class passed as cls.
            if (scope == 1) {
                field = cls.getField(name);
            } else if (scope == 2) {
                field = cls.getDeclaredField(name);
            } else {
                LogUtils.warn("ReflectUtils", "fail to get field because no defined scope " + scope);
            }
        } catch (Throwable e) {
            LogUtils.error("ReflectUtils", "fail to get field " + name +
                " of " + cls + " with scope " + scope + " because " + e.getMessage() + " cause:" + e.getCause());
        }
        return field;
    }

    public static Method findMethod(Class<?> cls, String name, Class<?>[] params, int scope) {
        Method method = null;
        try {
            if (scope == 1) {
                method = cls.getMethod(name, params);
            } else if (scope == 2) {
                method = cls.getDeclaredMethod(name, params);
            } else {
                LogUtils.warn("ReflectUtils", "fail to get method because no defined scope " + scope);
            }
        } catch (Throwable e) {
            LogUtils.error("ReflectUtils", "fail to get method " + name +
                " of " + cls + " with scope " + scope + " because " + e.getMessage() + " cause:" + e.getCause());
        }
        return method;
    }

    /**
     * Unlike invokeMethod, this resolves clsName through Class.forName with the caller's own class
     * loader. It returns true only after field.set completes, and a value of the wrong type makes
     * set throw, which gives false.
     */
    public static boolean setFieldValue(String clsName, String fieldName, Object owner, Object value, int scope) {
        boolean success = false;
        Class<?> cls;
        try {
            cls = Class.forName(clsName);
        } catch (Throwable e) {
            LogUtils.error("ReflectUtils", "fail to set field " + fieldName +
                " of " + clsName + " because " + e.getMessage() + " cause:" + e.getCause());
            return false;
        }
        try {
            Field field = findField(cls, fieldName, scope);
            field.setAccessible(true);
            field.set(owner, value);
            success = true;
        } catch (Throwable e) {
            LogUtils.error("ReflectUtils", "fail to set field " + fieldName +
                " of " + cls + " with " + owner + " and scope " + scope + " because " + e.getMessage() +
                " cause:" + e.getCause());
        }
        return success;
    }
}
