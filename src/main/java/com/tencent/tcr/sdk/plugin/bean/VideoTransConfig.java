/*
 * Outgoing "game_op" message whose op string comes from the constructor, with getType exposing the
 * tag.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class VideoTransConfig {
    @SerializedName("type")
    public String type = "game_op";
    @SerializedName("op")
    public String op;
    public VideoTransConfig(String op) {
        this.op = op;
    }

    public String getType() {
        return type;
    }
}
