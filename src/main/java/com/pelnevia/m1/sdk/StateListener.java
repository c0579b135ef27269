package com.pelnevia.m1.sdk;

/**
 * Callbacks the SDK uses to report state, events and errors back to the embedding app.
 */
public interface StateListener {
    void onState(int state);

    void onStateWithMessage(int state, String message);

    void onStateDetailed(int state, int errorCode, String detail);

    void onEvent(int eventCode, String source);

    void onError(int code, String message);
}
