/*
 * Wraps each WebRTC frame as a TwebrtcVideoFrame and hands it to an SDK VideoSink.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.tcr.sdk.plugin.impl.TwebrtcVideoFrame;

import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * 一个接口视频帧输出的适配器
 *
 */
public class VideoSinkAdapter implements VideoSink {
    public com.tencent.tcr.sdk.api.VideoSink sink;

    /**
     * 创建一个外部接口的适配器
     */
    public VideoSinkAdapter(com.tencent.tcr.sdk.api.VideoSink sink) {
        this.sink = sink;
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        // Retaining the frame keeps its buffer alive after onFrame returns, so a later release
        // must balance this reference.
        videoFrame.retain();
        TwebrtcVideoFrame newVideoFrame = new TwebrtcVideoFrame(videoFrame);
        this.sink.onFrame(newVideoFrame);
    }
}
