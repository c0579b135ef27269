/*
 * Keyboard event with a key code, a down flag and a location, under a type given by the caller.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class KeyBoardEvent extends EventBase{
    @SerializedName("key")
    public int keycode;

    @SerializedName("down")
    public boolean down;

    @SerializedName("location")
    public int location;

    public KeyBoardEvent(String type, int keycode, boolean down, int location) {
        super(type);
        this.keycode = keycode;
        this.down = down;
        this.location = location;
    }
}
