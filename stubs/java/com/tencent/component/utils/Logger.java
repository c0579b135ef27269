/*
 * Stand-in for the Tencent component utils library (com.tencent.component.utils): Logger is the second name of
 * the logging front end; it shares LogUtils' printer.
 */
package com.tencent.component.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String msg) {
        LogUtils.println(Log.VERBOSE, tag, msg);
    }

    public static void debug(String tag, String msg) {
        LogUtils.println(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        LogUtils.println(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        LogUtils.println(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        LogUtils.println(Log.ERROR, tag, msg);
    }

    /** An error kept on this device: logcat only, not the printer (whose lines may be reported). */
    public static void errorLocal(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void flush() {
        LogUtils.flushProxy();
    }
}
