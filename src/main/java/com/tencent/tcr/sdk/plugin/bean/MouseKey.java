/*
 * Mouse button event: a caller-given type plus a private down flag.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class MouseKey extends EventBase {
    public MouseKey(String type, boolean down) {
        super(type);
        this.down = down;
    }

    @SerializedName("down")
    private boolean down;
}
