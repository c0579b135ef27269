package com.pelnevia.m1.base.task;

/**
 * Work run by a CallbackTask on each tick.
 */
public interface TaskCallback<T> {
    void call(T value);
}
