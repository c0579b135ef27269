/*
 * Gamepad axis event with x and y under a type chosen by the caller. The private fields have no
 * getters and appear only in the Gson output.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class GamePadAxis extends  EventBase{
    public GamePadAxis(String type, int x, int y) {
        super(type);
        this.x = x;
        this.y = y;
    }

    @SerializedName("x")
    private int x;

    @SerializedName("y")
    private int y;
}
