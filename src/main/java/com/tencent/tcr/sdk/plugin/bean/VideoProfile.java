package com.tencent.tcr.sdk.plugin.bean;

/**
 * The local camera stream: capture size and fps, and the sending bitrate range in kbps.
 */
public class VideoProfile {
    public final int width;
    public final int height;
    public final int fps;
    public final int minBitrate;
    public final int maxBitrate;
    public final boolean isFrontCamera;

    public VideoProfile(int width, int height, int fps, int minBitrate, int maxBitrate, boolean isFrontCamera) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        this.isFrontCamera = isFrontCamera;
    }
}
