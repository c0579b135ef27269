/*
 * Gamepad trigger event with a value and a down flag. Its private fields are reachable only
 * through the Gson output.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class GamePadTrigger extends EventBase {
    public GamePadTrigger(String type, int value, boolean down) {
        super(type);
        this.value = value;
        this.down = down;
    }

    @SerializedName("value")
    private int value;

    @SerializedName("down")
    private boolean down;
}
