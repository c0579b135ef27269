package com.tencent.tcr.sdk.api;

import java.nio.ByteBuffer;

/**
 * VideoFrame is a simple struct original data
 */
public interface VideoFrame { // 视频帧

    /**
     * 获取buffer
     * @return buffer
     */
    Buffer getBuffer();

    /**
     * 获取宽.
     * @return The width.
     */
    int getWidth();

    /**
     * 获取高
     * @return The height.
     */
    int getHeight();

    /**
     * 获取时间戳.
     * @return The timestamp.
     */
    long getTimestampNs();

    /**
     * 获取rotation.
     * @return The rotation.
     */
    int getRotation();

    /**
     * 释放相关资源
     */
    void release();

    /**
     * 视频帧数据buffer的基类
     */
    class Buffer {
    }

    /**
     * Native纹理buffer.
     */
    class TextureBuffer extends Buffer {
        /**
         * A public mutable field; the value is stored unchecked.
         */
        public int textureID;// 纹理id

        public TextureBuffer(int textureID) {
            this.textureID = textureID;
        }
    }

    /**
     * Buffer of I420 data.
     */
    class I420Buffer extends Buffer {
        /**
         * In I420 the U and V planes are half width and half height. For width 1280, strideY is at
         * least 1280 and strideU and strideV at least 640. Strides can exceed the width because of
         * row padding.
         */
        public ByteBuffer dataY;
        public ByteBuffer dataU;
        public ByteBuffer dataV;
        public int strideY;
        public int strideU;
        public int strideV;

        public I420Buffer(ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV, int strideY, int strideU, int strideV){
            this.dataY = dataY;
            this.dataU = dataU;
            this.dataV = dataV;
            this.strideY = strideY;
            this.strideU = strideU;
            this.strideV = strideV;
        }
    }
}
