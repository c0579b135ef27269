/*
 * Gson model of a reconnect reply whose capitalised JSON keys Code, Msg and ServerSession fill
 * lower-case fields.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class ReconnectResp {
    /**
     * {"Code":0,"Msg":"Succ","ServerSession":""}
     */
    @SerializedName("Code")
    public int code;

    @SerializedName("Msg")
    public String msg;

    @SerializedName("ServerSession")
    public String serverSession;
}
