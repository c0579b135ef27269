package com.pelnevia.m1.base.task;

import java.util.TimerTask;

/**
 * TimerTask that runs its callback, with a null value, on each tick.
 */
public class CallbackTask<T> extends TimerTask {
    private final TaskCallback<T> callback;

    public CallbackTask(TaskCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.call(null);
    }
}
