/*
 * Runnable that, when run, uploads the given reporter's buffered stat records through flush.
 */
package com.tencent.tcr.sdk.plugin.manager;

public class ReportFlushTask implements Runnable {
    public final TcrReporter reporter;

    public ReportFlushTask(TcrReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        TcrReporter.flush(reporter);
    }
}
