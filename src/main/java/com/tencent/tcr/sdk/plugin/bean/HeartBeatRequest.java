/*
 * Heartbeat payload that reports stream statistics, load time, input delay and round-trip figures.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

//心跳请求参数
public class HeartBeatRequest {

    /**
     * packet_received:"58942",
     * packet_lost	:"219",
     * nack	:"219",
     * bit_rate:"33738"
     * fps:"60"
     * delay:"32"
     */

    @SerializedName("timestamp")
    public long timestamp;

    /**
     * The counters are strings, as in the sample above, while the timing fields below are longs.
     */
    @SerializedName("packet_received")
    public String packetReceived;

    @SerializedName("packet_lost")
    public String packetLost;

    @SerializedName("nack")
    public String nack;

    @SerializedName("bit_rate")
    public String bitrate;

    @SerializedName("fps")
    public String fps;

    @SerializedName("delay")
    public String delay;

    @SerializedName("cpu")
    public String cpu;

    @SerializedName("gpu")
    public String gpu;

    /**
     * The JSON key load_cost_time fills the Java field connectTime.
     */
    @SerializedName("load_cost_time")
    public long connectTime;

    @SerializedName("input_delay")
    public long inputDelay;

    @SerializedName("rtt")
    public long rtt;

    /**
     * Nested RttDetection object, written under rtt_detect.
     */
    @SerializedName("rtt_detect")
    public RttDetection rttDetect;
}
