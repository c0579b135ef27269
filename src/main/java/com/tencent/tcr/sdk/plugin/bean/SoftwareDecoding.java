/*
 * Gson-mapped software decoding switch and thread count, nested in SdkConfig and printed through
 * its toString.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class SoftwareDecoding {
    @SerializedName("enabled")
    public boolean enabled;
    /**
     * Stays 0 when the JSON omits the key.
     */
    @SerializedName("decoding_threads_num")
    public int decodingThreadsNum;

    @Override
    public String toString() {
        return "SoftwareDecoding{" +
            "enabled=" + enabled +
            ", decodingThreadsNum=" + decodingThreadsNum +
            '}';
    }
}
