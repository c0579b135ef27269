/* Stand-in for the Monet video post-processing engine (com.tencent.monet), written from this project's callers; see MonetSDK. */
package com.tencent.monet.log;

import android.util.Log;

public class MonetLogger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
