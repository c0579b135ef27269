/*
 * Holds one frame's bytes with its timestamp, index and filled length.
 */
package com.pelnevia.playerlib.decoder;

public class FrameBuffer {
    // buffer内存索引
    public int index;

    public long timestamp;

    public byte[] data;
    // 当前内存已经放了多少数据
    public int length;

    public FrameBuffer() {
    }
}
