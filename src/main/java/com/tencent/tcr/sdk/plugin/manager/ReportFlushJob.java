/*
 * Runnable that, when run, flushes the given reporter's buffered stat records as one bulk upload.
 */
package com.tencent.tcr.sdk.plugin.manager;

public class ReportFlushJob
        implements Runnable {
    public final TcrReporter reporter;

    public ReportFlushJob(TcrReporter r) {
        this.reporter = r;
    }

    @Override
    public void run() {
        TcrReporter.flush(reporter);
    }
}
