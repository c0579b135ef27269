/*
 * Gson model holding one string, read from the "sig_key" key.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class MetricSigKey {

    @SerializedName("sig_key")
    public String sigKey;
}
