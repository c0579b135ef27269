/*
 * Partial view of an incoming event that reads only its type and key.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class RawEvent {
    @SerializedName("type")
    public String type;

    @SerializedName("key")
    public int key;

    /**
     * True for "keyboard" or "gamepadkey". Because equals is called on the literals, a null type
     * gives false.
     */
    public boolean hasKey() {
        return isKeyBoard() || isGamePadKey();
    }

    public boolean isGamePadKey() {
        return "gamepadkey".equals(type);
    }

    public boolean isKeyBoard() {
        return "keyboard".equals(type);
    }
}
