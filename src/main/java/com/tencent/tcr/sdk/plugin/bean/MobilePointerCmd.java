/*
 * Outgoing "show_touch_pos" command with a single flag to show or hide the touch position.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class MobilePointerCmd extends EventBase {
    /**
     * {
     * type : show_touch_pos
     * show : true/false
     * }
     */
    @SerializedName("show")
    public boolean show;

    public MobilePointerCmd(boolean show) {
        super("show_touch_pos");
        this.show = show;
    }
}
