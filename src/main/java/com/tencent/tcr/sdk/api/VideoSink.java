/*
 * One method receives each decoded frame; the receiver must release it.
 */
package com.tencent.tcr.sdk.api;

/**
 * 解码后视频帧的接收者。收到的帧已retain，用完需调用{@link VideoFrame#release()}
 */
public interface VideoSink {

    void onFrame(VideoFrame frame);
}
