/*
 * Incoming envelope that keeps data as a raw JsonObject, so its shape can vary by message.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonObject;

public class AckResponse {
    @SerializedName("seq")
    public long seq;

    @SerializedName("data")
    public JsonObject data;
}
