/*
 * Routes log lines through a pluggable printer, falling back to a default that writes to Android's
 * log when the priority reaches the configured level.
 */
package com.pelnevia.playerlib;

import android.util.Log;

public class Logger {

    public interface LogPrinter {
        void println(int priority, String tag, String msg);
    }

    private static volatile LogPrinter printer;
    private static final LogPrinter defaultPrinter = new LogPrinter() {
        @Override
        public void println(int priority, String tag, String msg) {
            // level starts at VERBOSE, the lowest priority (2), so DEBUG (3) passes because 2 <=
            // 3.
            if (getLevel() <= priority) {
                Log.println(priority, tag, msg);
            }
        }
    };

    private static int level = Log.VERBOSE;

    public static int getLevel() {
        return level;
    }

    public static void logDebug(String msg) {
        println(Log.DEBUG, "MLogUtils", msg);
    }

    public static void logError(String msg) {
        println(Log.ERROR, "MLogUtils", msg);
    }

    private static LogPrinter getPrinter() {
        // Reading the volatile field once keeps the null check and the return on the same value.
        LogPrinter p = printer;
        return p == null ? defaultPrinter : p;
    }

    public static void println(int priority, String tag, String msg) {
        getPrinter().println(priority, tag, msg);
    }
}
