/*
 * Gson model of a cursor state message, with a state string and a millisecond value.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class CursorStateResponse {
    @SerializedName("type")
    public String type;

    @SerializedName("state")
    public String state;

    @SerializedName("millisecond")
    public int millisecond;

    /**
     * Static helper that returns true only for "showing", so any other state, such as "hidden",
     * maps to false. A null argument throws.
     */
    public static boolean getState(String state) {
        return state.equals("showing");
    }

    @Override
    public String toString() {
        return "CursorState{" +
                "type='" + type + '\'' +
                ", state='" + state + '\'' +
                ", millisecond=" + millisecond +
                '}';
    }
}
