/*
 * Gson-mapped holder for a remote session description: its type string and raw SDP text.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * rtc sdp
 */
@SuppressWarnings("SpellCheckingInspection")
public class RemoteSdp {
    @SerializedName("type")
    public String type;
    @SerializedName("sdp")
    public String sdp;
}
