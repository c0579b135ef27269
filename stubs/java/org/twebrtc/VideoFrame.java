/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import java.nio.ByteBuffer;

/** A frame with a reference count: whoever keeps it past onFrame retains it and releases it later. */
public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void retain();

        void release();
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    public interface TextureBuffer extends Buffer {
        int getTextureId();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }

    public void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }

    /** A planar I420 buffer in Java memory, freed by the collector: retain and release have nothing to count. */
    static final class PlanarBuffer implements I420Buffer {
        final int width;
        final int height;
        final ByteBuffer y;
        final ByteBuffer u;
        final ByteBuffer v;

        /** Fills the luma plane with one value and the chroma planes with mid grey. */
        PlanarBuffer(int width, int height, int luma) {
            this.width = width;
            this.height = height;
            int cw = (width + 1) / 2;
            int ch = (height + 1) / 2;
            y = fill(width * height, luma);
            u = fill(cw * ch, 128);
            v = fill(cw * ch, 128);
        }

        private static ByteBuffer fill(int size, int value) {
            byte[] plane = new byte[size];
            java.util.Arrays.fill(plane, (byte) value);
            return ByteBuffer.wrap(plane);
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public ByteBuffer getDataY() { return y.slice(); }
        @Override public ByteBuffer getDataU() { return u.slice(); }
        @Override public ByteBuffer getDataV() { return v.slice(); }
        @Override public int getStrideY() { return width; }
        @Override public int getStrideU() { return (width + 1) / 2; }
        @Override public int getStrideV() { return (width + 1) / 2; }

        @Override
        public I420Buffer toI420() {
            return this;
        }

        @Override
        public void retain() {
        }

        @Override
        public void release() {
        }
    }
}
