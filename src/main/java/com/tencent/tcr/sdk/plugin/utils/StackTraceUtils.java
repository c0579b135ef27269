/*
 * Formats the current thread's call stack as a short multi-line summary.
 */
package com.tencent.tcr.sdk.plugin.utils;

import androidx.annotation.NonNull;

public class StackTraceUtils {

    /**
     * At most ten frames are printed.
     */
    private static final int MAX_NUM = 10;

    /**
     * Frames below this index are skipped, so the stack-walking calls at the top of the array are
     * left out.
     */
    private static final int DEPTH = 3;

    /**
     * 根据当前栈进行汇总
     */
    @NonNull
    public static String getStackSummary() {
        StackTraceElement[] stackTraceArray = Thread.currentThread().getStackTrace();
        if (stackTraceArray == null) return "";

        StringBuilder msg = new StringBuilder();
        int count = 0;
        for (int i = DEPTH; i < stackTraceArray.length && count < MAX_NUM; i++) {
            if (stackTraceArray[i] == null) continue;
            // Every frame after the first starts on a new indented line.
            if (msg.length() > 0) {
                msg.append("\n    ");
            }
            msg.append(stackTraceArray[i]);
            count++;
        }

        return msg.toString();
    }

}
