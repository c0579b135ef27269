/*
 * Gson-mapped video width and height from the session's "video" key, printed within
 * ServerSession.toString.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Resolution
 */
public class VideoResolution {
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;

    @Override
    public String toString() {
        // Prints 0 for a dimension missing from the JSON.
        return "VideoResolution{" +
            "+ width=" + width +
            ", + height=" + height +
            '}';
    }
}
