/*
 * Gamepad button event serialized as the caller's type, a "key" code and a "down" flag, all set by
 * the constructor.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class GamePadEvent extends EventBase {
    public GamePadEvent(String type, int keycode, boolean down) {
        super(type);
        this.keycode = keycode;
        this.down = down;
    }
    @SerializedName("key")
    public int keycode;

    @SerializedName("down")
    public boolean down;
}
