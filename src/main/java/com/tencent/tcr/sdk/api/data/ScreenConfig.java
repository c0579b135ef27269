/*
 * Mutable screen config that Gson fills from the JSON keys orientation, screen_width and
 * screen_height; the SerializedName annotations pin those keys, so renaming a Java field does not
 * break parsing.
 */
package com.tencent.tcr.sdk.api.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * 云端屏幕配置，随{@code SCREEN_CONFIG_CHANGE}事件下发。orientation为"portrait"或"landscape"
 */
public class ScreenConfig {

    @SerializedName("orientation")
    public String orientation;
    @SerializedName("screen_width")
    public int screenWidth;
    @SerializedName("screen_height")
    public int screenHeight;

    public ScreenConfig(String orientation, int screenWidth, int screenHeight) {
        this.orientation = orientation;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    @NonNull
    @Override
    public String toString() {
        // Meant for logs; a null orientation prints as the text null.
        return "ScreenConfig{orientation=" + orientation + ", screenWidth=" + screenWidth + ", screenHeight="
                + screenHeight + '}';
    }
}
