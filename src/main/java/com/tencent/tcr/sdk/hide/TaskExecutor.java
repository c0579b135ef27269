/*
 * Holds one static scheduled pool of four core threads, shared by every caller in the process.
 */
package com.tencent.tcr.sdk.hide;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's shared background threads: plugin loading, delayed and periodic tasks, report uploads.
 */
public class TaskExecutor {

    public static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order, e.g. tcr-task-1, tcr-task-2, which
            // names them in logs and thread dumps.
            Thread t = new Thread(r, "tcr-task-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive once all other threads have ended.
            t.setDaemon(true);
            return t;
        }
    });
}
