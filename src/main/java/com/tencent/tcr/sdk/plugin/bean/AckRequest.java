/*
 * Envelope that pairs a sequence number with a payload of any type, written under the keys "seq"
 * and "data".
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class AckRequest<T> {
    @SerializedName("seq")
    public long seq;

    @SerializedName("data")
    public T data;

    public AckRequest(long seq, T data) {
        this.seq = seq;
        this.data = data;
    }
}
