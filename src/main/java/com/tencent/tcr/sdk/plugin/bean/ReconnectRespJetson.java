/*
 * Gson model of a reconnect reply with an error code, an error message and a nested RemoteSdp
 * object under "remotesdp".
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class ReconnectRespJetson {
    /**
     * {"errcode":0,"errmsg":"ok","remotesdp":{"type":"answer","sdp":"symmxxxxxxxxxxxx"}}
     */
    @SerializedName("errcode")
    public int errCode;

    @SerializedName("errmsg")
    public String errMsg;

    @SerializedName("remotesdp")
    public RemoteSdp remoteSdp;
}
