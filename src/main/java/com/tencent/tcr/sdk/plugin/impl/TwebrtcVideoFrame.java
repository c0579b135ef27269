/*
 * Adapts a twebrtc video frame to the SDK VideoFrame interface. Texture frames are exposed by
 * texture id, while any other buffer is converted to I420 and its planes and strides are passed
 * through. Size, rotation and timestamp are read live from the wrapped frame.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.tcr.sdk.api.VideoFrame;

public class TwebrtcVideoFrame implements VideoFrame {
    public final org.twebrtc.VideoFrame source;
    public final VideoFrame.Buffer buffer;
    /**
     * The I420 buffer that toI420() gave and whose planes buffer exposes, null for a texture
     * frame; it is released with the frame.
     */
    public final org.twebrtc.VideoFrame.I420Buffer i420;

    public TwebrtcVideoFrame(org.twebrtc.VideoFrame frame) {
        source = frame;
        // Texture frames are not converted, so no extra buffer is held for them.
        if (frame.getBuffer() instanceof org.twebrtc.VideoFrame.TextureBuffer) {
            i420 = null;
            buffer = new VideoFrame.TextureBuffer(((org.twebrtc.VideoFrame.TextureBuffer) frame.getBuffer()).getTextureId());
        } else {
            i420 = frame.getBuffer().toI420();
            buffer = new VideoFrame.I420Buffer(i420.getDataY(),
                    i420.getDataU(),
                    i420.getDataV(),
                    i420.getStrideY(),
                    i420.getStrideU(),
                    i420.getStrideV());
        }
    }

    @Override
    public VideoFrame.Buffer getBuffer() {
        return buffer;
    }

    @Override
    public int getHeight() {
        return source.getBuffer().getHeight();
    }

    @Override
    public int getRotation() {
        return source.getRotation();
    }

    @Override
    public long getTimestampNs() {
        return source.getTimestampNs();
    }

    @Override
    public int getWidth() {
        return source.getBuffer().getWidth();
    }

    @Override
    public void release() {
        // Both the source and the converted I420 buffer must be released, since toI420 yields its
        // own buffer that needs its own release.
        source.release();
        if (i420 != null) {
            i420.release();
        }
    }
}
