/*
 * Records StateListener callbacks as strings in the order they arrive, for SDK tests to compare
 * against expected sequences. Connections keep their channel id, messages keep the id and text,
 * and events and errors keep only their codes. Channel errors leave no entry. CopyOnWriteArrayList
 * lets a test iterate the list while callbacks append to it.
 */
package com.pelnevia;

import com.pelnevia.m1.sdk.StateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's StateListener in the SDK tests: records what it hears, in order. */
public final class RecordingStateListener implements StateListener {
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onConnected(int channelId) {
        events.add("connected " + channelId);
    }

    @Override
    public void onChannelMessage(int channelId, String message) {
        events.add("message " + channelId + " " + message);
    }

    @Override
    public void onChannelError(int channelId, int errorCode, String detail) {
    }

    @Override
    public void onEvent(int eventCode, String source) {
        events.add("event " + eventCode);
    }

    @Override
    public void onError(int code, String message) {
        events.add("error " + code);
    }
}
