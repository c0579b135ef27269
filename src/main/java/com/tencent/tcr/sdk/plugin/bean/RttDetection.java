/*
 * Gson payload for an RTT probe whose fields are fixed at construction.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Rtt网络探测结构包
 */
public class RttDetection {
    @SerializedName("id")
    public final String id = "cli";
    @SerializedName("s")
    public final long s = 300;
    /**
     * Current millis minus s, taken when the object is built; e.g. 10000 gives 9700.
     */
    @SerializedName("base")
    public final long base = System.currentTimeMillis() - s;
}
