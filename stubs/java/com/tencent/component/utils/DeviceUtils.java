/*
 * Stand-in for the Tencent component utils library (com.tencent.component.utils): device facts.
 */
package com.tencent.component.utils;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
