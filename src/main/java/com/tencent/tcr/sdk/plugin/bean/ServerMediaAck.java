/*
 * Outgoing Gson message wrapping an SDP string given to the constructor, with type defaulting to
 * "user_update".
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * server media info processed
 */
public class ServerMediaAck {
    @SerializedName("type")
    @NonNull
    public String type = "user_update";
    @SerializedName("sdp")
    public String sdp;

    public ServerMediaAck(String sdp) {
        this.sdp = sdp;
    }
}
