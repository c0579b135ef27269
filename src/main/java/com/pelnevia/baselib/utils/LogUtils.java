/*
 * Sends messages under the tag MLogUtils through a swappable Printer; the default printer drops
 * anything below the current level, then writes to logcat and queues the same text for FileLogger.
 */
package com.pelnevia.baselib.utils;

import android.util.Log;

public class LogUtils {
     /**
      * Default WARN lets only warn and error through; debug and info are dropped from both
      * logcat and the file.
      */
     private static int level = Log.WARN;
    private static final Printer defaultPrinter = new Printer() {
        public void println(int priority, String tag, String message) {
            // Priorities follow android.util.Log. The level check lives here in the printer.
            if (LogUtils.getLevel() <= priority) {
                Log.println(priority, tag, message);
                // The numeric priority becomes the file's priority column, such as "6" for
                // Log.ERROR.
                FileLogger.log(priority + "", message);
            }

        }
    };
    /**
     * Volatile so a printer set on one thread is seen by others; the static block fills it with
     * the default.
     */
    private static volatile Printer printer;

    public static int getLevel() {
        return level;
    }

    public static void debug(String msg) {
        println(Log.DEBUG, "MLogUtils", msg);
    }

    public static void error(String msg) {
        println(Log.ERROR, "MLogUtils", msg);
    }

    /**
     * Falls back to the default printer whenever printer is null.
     */
    private static Printer getPrinter() {
        return printer == null ? defaultPrinter : printer;
    }

    public static void info(String msg) {
        println(Log.INFO, "MLogUtils", msg);
    }

    public static void println(int priority, String tag, String msg) {
        getPrinter().println(priority, tag, msg);
    }

    public static void setLevel(int level) {
        LogUtils.level = level;
    }

    /**
     * Only stores the value for the FileLogger file header.
     */
    public static void setSdkVersion(String version) {
        FileLogger.setSdkVersion(version);
    }

    public static void verbose(String msg) {
        println(Log.VERBOSE, "MLogUtils", msg);
    }

    public static void warn(String msg) {
        println(Log.WARN, "MLogUtils", msg);
    }

    static {
        printer = defaultPrinter;
    }

    public interface Printer {
        void println(int priority, String tag, String message);
    }
}
