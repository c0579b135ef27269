/*
 * Routes SDK log calls, tagged with a [TCR] prefix, to logcat plus the log file, to an external
 * TcrLogger, or to both.
 */
package com.tencent.tcr.sdk.hide;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrLogger;

/**
 * Description: log printer
 */
public class TcrLogPrinter implements LogUtils.LogPrinter {

    public boolean forceWrite;
    public int minLevel;
    public TcrLogger logger;

    @Override
    @SuppressLint("LogTagMismatch")
    public void println(int priority, String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        String newTag = "[TCR]" + tag;

        // Local output happens when no logger is set or forceWrite is on, filtered by minLevel.
        // The file write is queued on handler, which must be non-null.
        if ((this.logger == null || this.forceWrite) && this.minLevel <= priority) {
            printChunked(priority, newTag, msg);
            LogFileWriter writer = LogFileWriter.LogWriterHolder.instance;
            writer.handler.post(new LogWriteTask(writer, priority, newTag, msg));
        }
        // The logger receives every level from VERBOSE to ERROR regardless of minLevel; other
        // priorities are not forwarded.
        if (this.logger == null) {
            return;
        }
        switch (priority) {
            case Log.VERBOSE:
                this.logger.v(newTag, msg);
                break;
            case Log.DEBUG:
                this.logger.d(newTag, msg);
                break;
            case Log.INFO:
                this.logger.i(newTag, msg);
                break;
            case Log.WARN:
                this.logger.w(newTag, msg);
                break;
            case Log.ERROR:
                this.logger.e(newTag, msg);
                break;
        }
    }

    @Override
    public void flush() {
        LogFileWriter writer = LogFileWriter.LogWriterHolder.instance;
        // Posted on the same handler as the write tasks, so it runs after lines already queued.
        writer.handler.post(new LogFlushTask(writer));
    }

    /**
     * 一次写入超过4k的log，需要调用多次。
     */
    public static void printChunked(int priority, String tag, @NonNull String msg) {
        // Splits recursively into 4000-char pieces; for example, 9000 chars print as 4000, 4000
        // and 1000.
        if (msg.length() <= 4000) {
            Log.println(priority, tag, msg);
            return;
        }
        Log.println(priority, tag, msg.substring(0, 4000));
        printChunked(priority, tag, msg.substring(4000));
    }
}
