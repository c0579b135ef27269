/*
 * Mouse move sent as "mousemove_v2" with x and y. MouseDeltaMove uses a different type string.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class MouseMove extends EventBase {

    public MouseMove(int x, int y) {
        super("mousemove_v2");
        this.x = x;
        this.y = y;
    }

    @SerializedName("x")
    public int x;

    @SerializedName("y")
    public int y;
}
