/*
 * Stand-in for the Tencent component utils library (com.tencent.component.utils): runs on the main thread, at
 * once when already there.
 */
package com.tencent.component.utils;

import android.os.Looper;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            HandlerUtils.post(r);
        }
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }
}
