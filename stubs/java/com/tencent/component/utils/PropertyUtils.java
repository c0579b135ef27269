/*
 * Stand-in for the Tencent component utils library (com.tencent.component.utils): another name of
 * SystemPropertyUtils.get.
 */
package com.tencent.component.utils;

public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static String get(String key, String def) {
        return SystemPropertyUtils.get(key, def);
    }
}
