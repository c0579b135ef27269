/*
 * Reply about a cursor image, keyed by data_key and tagged with data_type "mouse" by default.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class CursorAck {
    @SerializedName("type")
    public String type;
    @SerializedName("data_type")
    public String dataType = "mouse";
    @SerializedName("data_key")
    public String key;

    public CursorAck(String key, Type type) {
        this.key = key;
        // An enum's toString yields the constant name, so type becomes "ACK" or "NACK".
        this.type = type.toString();
    }

    public enum Type {
        ACK,
        NACK
    }
}
