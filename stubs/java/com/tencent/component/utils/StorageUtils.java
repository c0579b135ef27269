/*
 * Stand-in for the Tencent component utils library (com.tencent.component.utils): free space of the external
 * storage, in bytes.
 */
package com.tencent.component.utils;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    public static long getFreeSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
