/*
 * Generic callback: a typed result on success, or an int code with a message.
 */
package com.pelnevia.baselib;

public interface ResultCallback<T> {
    void onSuccess(T t);
    void onError(int code, String message);
}
