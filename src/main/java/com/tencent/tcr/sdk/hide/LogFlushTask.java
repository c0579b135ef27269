package com.tencent.tcr.sdk.hide;

/**
 * Flushes the log file writer. TcrLogPrinter posts it to LogFileWriter.handler, after the writes queued there.
 */
public class LogFlushTask implements Runnable {

    public final LogFileWriter writer;

    public LogFlushTask(LogFileWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        if (writer.writer != null) {
            writer.writer.flush();
        }
    }
}
