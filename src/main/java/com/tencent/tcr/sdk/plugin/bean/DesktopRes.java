/*
 * Outgoing "desktop_res" event carrying a width and height given to the constructor.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class DesktopRes {
    /**
     * Type: desktop_res
     * 标识desktop_res事件。
     * Width: integer
     * 设备逻辑宽，为appwidgetproviderinfo的定义
     * Height: integer
     * 设备逻辑高，为appwidgetproviderinfo的定义
     */
    @SerializedName("type")
    public String type = "desktop_res";

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    /**
     * Stores the values as given, with no range check.
     */
    public DesktopRes(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
