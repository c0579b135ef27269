package com.tencent.tcr.sdk.plugin.impl;

import androidx.annotation.NonNull;

import com.tencent.component.utils.Logger;
import com.tencent.tcr.sdk.hide.TaskExecutor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps at most one pending run, because schedule and reset both cancel the previous future
 * first. reset reruns the last runnable with its last delay in milliseconds, and only logs before
 * the first schedule.
 */
public class DelayRunnable {

    /**
     * The one instance: the session's idle timer, restarted by every input.
     */
    public static class Holder {
        public static final DelayRunnable INSTANCE = new DelayRunnable();
    }

    public Runnable runnable;
    public ScheduledFuture<?> future;

    public long delay;

    public void reset() {
        if (runnable == null) {
            Logger.warn("DelayRunnable", "reset() mRunnable=null");
            return;
        }

        cancel();

        future = TaskExecutor.scheduler.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    public void schedule(@NonNull Runnable runnable, long delay) {
        cancel();

        this.runnable = runnable;
        this.delay = delay;

        future = TaskExecutor.scheduler.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    public void cancel() {
        if (future != null) {
            // cancel(false) lets a run that has already started finish.
            future.cancel(false);
            future = null;
        }
    }
}
