package com.tencent.tcr.sdk.plugin.impl;

/**
 * The start time of the current session and the "reported once" flags of its time costs (connect, data
 * channel open, first audio and video packet, first rendered frame). TcrSessionImpl.start sets the time and
 * clears the flags.
 */
public class FirstFrameTimer {

    public static class Holder {
        public static final FirstFrameTimer INSTANCE = new FirstFrameTimer();
    }

    public volatile long startTime;
    public volatile boolean connected;
    public volatile boolean dataChannelLogged;
    public volatile boolean firstAudioPacketReceived;
    public volatile boolean firstVideoPacketReceived;
    public volatile boolean firstFrameRendered;
}
