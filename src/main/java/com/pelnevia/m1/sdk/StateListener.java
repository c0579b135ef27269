/*
 * Callbacks through which a session reports channel connections, messages and errors, plus
 * numbered events and errors, to the app.
 */
package com.pelnevia.m1.sdk;

public interface StateListener {
    void onConnected(int channelId);

    void onChannelMessage(int channelId, String message);

    void onChannelError(int channelId, int errorCode, String detail);

    void onEvent(int eventCode, String source);

    void onError(int code, String message);
}
