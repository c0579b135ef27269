/*
 * Outgoing "user_sdk_update" message whose only payload is an SDP string passed to the
 * constructor.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class ClientMediaAck {

    //用户sdk版本
    @NonNull
    @SerializedName("type")
    public String type = "user_sdk_update";

    @SerializedName("sdp")
    public String sdp;

    public ClientMediaAck(String sdp) {
        this.sdp = sdp;
    }
}
