/*
 * Final width and height of the video stream after a resolution change, set in the constructor.
 */
package com.tencent.tcr.sdk.api.data;

/**
 * 视频流分辨率，随{@code VIDEO_STREAM_CONFIG_CHANGED}事件下发
 */
public class VideoStreamConfig {

    public final int width;
    public final int height;

    public VideoStreamConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
