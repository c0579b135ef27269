/*
 * Generic server notification whose type names the event, while data stays an untyped Gson
 * JsonObject.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonObject;

/**
 * Server notification information
 */
public class SvEvent {
    @SerializedName("type")
    public String type;
    @SerializedName("data")
    public JsonObject data;
}
