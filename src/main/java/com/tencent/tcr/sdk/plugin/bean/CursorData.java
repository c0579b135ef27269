/*
 * Gson model of a cursor image: the image data as a string, its data type and key, and its size
 * and hotspot.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class CursorData {
    @SerializedName("data")
    public String imgData ;
    @SerializedName("data_type")
    public String dataType;
    @SerializedName("width")
    public int width;
    /**
     * Each size and hotspot value has a plain key and a _v2 key, and both are kept side by side
     * with no conversion between them.
     */
    @SerializedName("width_v2")
    public int widthV2;
    @SerializedName("height")
    public int height;
    @SerializedName("height_v2")
    public int heightV2;
    @SerializedName("hotspotx")
    public int hotSpotX;
    @SerializedName("hotspotx_v2")
    public int hotSpotXV2;
    @SerializedName("hotspoty")
    public int hotSpotY;
    @SerializedName("hotspoty_v2")
    public int hotSpotYV2;
    /**
     * Uses the same data_key JSON name that CursorAck sends back.
     */
    @SerializedName("data_key")
    public String imgKey;

}
