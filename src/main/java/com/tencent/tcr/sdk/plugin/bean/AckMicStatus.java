/*
 * Outgoing mic status message, whose type is preset to "mic_status" and whose status and user id
 * come from the constructor.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 语音功能状态通知
 */
public class AckMicStatus{

    @SerializedName("type")
    public String type = "mic_status";

    @SerializedName("status")
    public int status;

    @SerializedName("user_id")
    public String userID;

    public AckMicStatus(int status, String userID) {
        this.status = status;
        this.userID = userID;
    }
}
