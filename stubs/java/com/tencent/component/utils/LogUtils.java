/*
 * Stand-in for the Tencent component utils library (com.tencent.component.utils), not served by any registry:
 * a small working replacement with only the members the SDK calls. LogUtils is the logging front end: each
 * line goes to the installed LogPrinter (the SDK's TcrLogPrinter), or to logcat while none is installed.
 */
package com.tencent.component.utils;

import android.util.Log;

public final class LogUtils {

    /** Receives every line at an android.util.Log priority; flush() writes out what is buffered. */
    public interface LogPrinter {
        void println(int priority, String tag, String msg);

        void flush();
    }

    private static volatile LogPrinter printer;

    private LogUtils() {
    }

    public static void setLogProxy(LogPrinter proxy) {
        printer = proxy;
    }

    static void println(int priority, String tag, String msg) {
        LogPrinter p = printer;
        if (p != null) {
            p.println(priority, tag, msg);
        } else if (msg != null) {
            Log.println(priority, tag, msg);
        }
    }

    static void flushProxy() {
        LogPrinter p = printer;
        if (p != null) {
            p.flush();
        }
    }

    public static void verbose(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
