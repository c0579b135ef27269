/*
 * Stand-in for the Tencent component utils library (com.tencent.component.utils): reads an Android system
 * property (android.os.SystemProperties, a hidden class, through reflection), or gives the default.
 */
package com.tencent.component.utils;

public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String get(String key, String def) {
        try {
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
            String s = (String) v;
            return s == null || s.isEmpty() ? def : s;
        } catch (Exception e) {
            return def;
        }
    }
}
