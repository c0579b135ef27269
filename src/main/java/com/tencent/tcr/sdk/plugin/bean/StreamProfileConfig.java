/*
 * Gson payload describing a stream profile: resolution, a bitrate range with its unit, and a frame
 * rate.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class StreamProfileConfig {
    @SerializedName("type")
    public String type;
    @SerializedName("res")
    public String res;
    @SerializedName("min_bitrate")
    public int minBitrate;
    @SerializedName("max_bitrate")
    public int maxBitrate;
    @SerializedName("fps")
    public int fps;
    @SerializedName("unit")
    public String unit;
    /**
     * The arguments take maxBitrate before minBitrate, the reverse of the field order, so callers
     * must pass the upper bound first.
     */
    public StreamProfileConfig(String type, String res,
                               int maxBitrate, int minBitrate,
                               String unit, int fps) {
        this.type = type;
        this.res = res;
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        this.unit = unit;
        this.fps = fps;
    }
}
