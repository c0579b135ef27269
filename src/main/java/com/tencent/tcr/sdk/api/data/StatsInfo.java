/*
 * Final fields holding one stats sample: cloud CPU and GPU load as text, then frame rate, round
 * trip, bitrate, decode and render delay, jitter and packet loss.
 */
package com.tencent.tcr.sdk.api.data;

/**
 * 每秒一次的统计信息，随{@code CLIENT_STATS}事件下发
 */
public class StatsInfo {

    public final String cpu;
    public final String gpu;
    public final long fps;
    /** 网络往返时延(ms) */
    public final long rtt;
    public final long bitrate;
    /**
     * reserved carries no meaning in this class; it is only stored and exposed.
     */
    public final int reserved;
    public final long decodeDelay;
    public final long renderDelay;
    public final long jitter;
    public final long packetLost;

    public StatsInfo(String cpu, String gpu, long fps, long rtt, long bitrate, int reserved, long decodeDelay,
            long renderDelay, long jitter, long packetLost) {
        this.cpu = cpu;
        this.gpu = gpu;
        this.fps = fps;
        this.rtt = rtt;
        this.bitrate = bitrate;
        this.reserved = reserved;
        this.decodeDelay = decodeDelay;
        this.renderDelay = renderDelay;
        this.jitter = jitter;
        this.packetLost = packetLost;
    }
}
