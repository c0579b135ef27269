/*
 * Outgoing request with type defaulting to "udp_trans", carrying a destination port and a label
 * set by the constructor.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * udp forward bean
 */
public class UdpTrans {
    @SerializedName("type")
    public String type = "udp_trans";
    @SerializedName("dest_port")
    public int destPort;
    @SerializedName("label")
    public String label;

    public UdpTrans(int destPort, String label) {
        this.destPort = destPort;
        this.label = label;
    }
}
