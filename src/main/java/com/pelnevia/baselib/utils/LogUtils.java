package com.pelnevia.baselib.utils;

import android.util.Log;

public class LogUtils {
     /**
      * Default 5 lets only warn and error through; debug at 3 and info at 4 are dropped from both
      * logcat and the file.
      */
     private static int level = 5;
    private static final Printer defaultPrinter = new Printer() {
        public void println(int priority, String tag, String message) {
            // Priorities follow android.util.Log: 3 debug, 4 info, 5 warn, 6 error. The level
            // check lives here in the printer.
            if (LogUtils.getLevel() <= priority) {
                Log.println(priority, tag, message);
                FileLogger.log(priority + "", message);
            }

        }
    };
    private static volatile Printer printer;

    public static int getLevel() {
        return level;
    }

    public static void debug(String msg) {
        println(3, "MLogUtils", msg);
    }

    public static void error(String msg) {
        println(6, "MLogUtils", msg);
    }

    private static Printer getPrinter() {
        return printer == null ? defaultPrinter : printer;
    }

    public static void info(String msg) {
        println(4, "MLogUtils", msg);
    }

    public static void println(int prior, String tag, String msg) {
        getPrinter().println(prior, tag, msg);
    }

    public static void setLevel(int level) {
        LogUtils.level = level;
    }

    public static void setSdkVersion(String version) {
        FileLogger.setSdkVersion(version);
    }

    public static void verbose(String msg) {
        println(2, "MLogUtils", msg);
    }

    public static void warn(String msg) {
        println(5, "MLogUtils", msg);
    }

    static {
        printer = defaultPrinter;
    }

    public interface Printer {
        void println(int priority, String tag, String message);
    }
}
