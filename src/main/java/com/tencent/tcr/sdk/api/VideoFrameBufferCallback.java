/*
 * Receives encoded remote video: codec MIME type and size, and each frame buffer with capture
 * time.
 */
package com.tencent.tcr.sdk.api;

import java.nio.ByteBuffer;

/**
 * 远端视频编码数据回调，设置后SDK不再解码
 */
public interface VideoFrameBufferCallback {

    void onMediaCodecFormat(String mimeType, int width, int height);

    void onVideoBufferCallback(ByteBuffer buffer, int width, int height, long captureTimeNs);
}
