/*
 * Gson model of a heartbeat reply, holding a token and a timestamp.
 */
package com.tencent.tcr.sdk.plugin.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

//心跳响应
public class HeartBeatResponse implements ICheckable {

    /**
     * {"token": "abe23","timestamp":"","additionalInfo":{}}
     */

    @SerializedName("token")
    public String token;

    @SerializedName("timestamp")
    public long timestamp;

    @Override
    public boolean isValid() {
        // Valid only with a positive timestamp and a non-empty token. TextUtils.isEmpty also
        // treats null as empty.
        return timestamp > 0 && !TextUtils.isEmpty(token);
    }
}
