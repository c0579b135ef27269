package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Serializes as {"type":"set_pointer_style","style":...}.
 */
public class CursorStyle extends EventBase {

    /**
     * {"type":"set_pointer_style","style":"none"}
     * <p>
     * style 取值
     * 取值：auto,default,none,context-menu, help,pointer, progress,wait, cell,crosshair,text,vertical-text, alias,copy, move,no-drop,not-allowed, grab,grabbing,all-scroll,col-resize, row-resize,n-resize, e-resize, s-resize, w-resize, ne-resize, nw-resize, se-resize, sw-resize, ew-resize, ns-resize, nesw-resize, nwse-resize, zoom-in, zoom-out。
     */
    @SerializedName("style")
    public String style;

    /**
     * style is passed through unchecked, so values outside the listed set are sent too.
     */
    public CursorStyle(String style) {
        super("set_pointer_style");
        this.style = style;
    }
}
