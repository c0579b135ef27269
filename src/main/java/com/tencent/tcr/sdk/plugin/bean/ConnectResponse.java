/*
 * Gson model of the connect reply, with a type, a numeric code and a string label.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class ConnectResponse {
    /**
     * "type": "connect_resp",
     * "code": 0,
     * "label": "0"
     */
    @SerializedName("type")
    public String type;
    @SerializedName("code")
    public int code;
    @SerializedName("label")
    public String label;

    @NonNull
    @Override
    public String toString() {
        // Prints only code and label, so type does not appear in the log text.
        return "ConnectResp{" +
                "code=" + code +
                ", label=" + label +
                '}';
    }
}
