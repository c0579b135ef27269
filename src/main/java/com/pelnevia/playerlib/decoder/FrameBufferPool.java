/*
 * Cycles 200 buffers of 100000 bytes each between a free queue and a pending queue. A producer
 * takes one with obtain, fills it and passes it to enqueue. A consumer reads the head with
 * peekPending, then hands it back with releaseNext, or returns every pending buffer at once with
 * recycle. release puts a buffer straight back on the free queue.
 */
package com.pelnevia.playerlib.decoder;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameBufferPool {

    private final ConcurrentLinkedQueue<FrameBuffer> freeBuffers = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<FrameBuffer> pendingBuffers = new ConcurrentLinkedQueue<>();

    public FrameBufferPool() {
        for (int i = 0; i < 200; i++) {
            FrameBuffer buffer = new FrameBuffer();
            buffer.data = new byte[100000];
            freeBuffers.add(buffer);
        }
    }

    /**
     * Takes a free buffer to fill, preallocated or recycled; null when none is free.
     */
    public FrameBuffer obtain() {
        return freeBuffers.poll();
    }

    /**
     * 待处理的数据
     */
    public synchronized void enqueue(FrameBuffer buffer) {
        this.pendingBuffers.add(buffer);
    }

    /**
     * 将所有待处理的数据放回空闲队列
     */
    public synchronized void recycle() {
        freeBuffers.addAll(pendingBuffers);
        pendingBuffers.clear();
    }

    /**
     * 查看队首的待处理数据（不移除）
     */
    public FrameBuffer peekPending() {
        return pendingBuffers.peek();
    }

    public void release(FrameBuffer buffer) {
        this.freeBuffers.add(buffer);
    }

    public synchronized void releaseNext() {
        // remove throws NoSuchElementException when nothing is pending, so check peekPending for
        // non-null first.
        FrameBuffer buffer = pendingBuffers.remove();
        freeBuffers.add(buffer);
    }
}
