/*
 * Stand-in for the Tencent component utils library (com.tencent.component.utils): another name of
 * SystemPropertyUtils.get.
 */
package com.tencent.component.utils;

public final class SystemPropertiesUtil {

    private SystemPropertiesUtil() {
    }

    public static String get(String key, String def) {
        return SystemPropertyUtils.get(key, def);
    }
}
