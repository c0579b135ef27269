/*
 * Outgoing paste command: type is "paste" and content is the text given to the constructor.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class PasteTextConfig {

    /**
     * type 值为(paste:字符串粘贴)
     */
    @SerializedName("type")
    public String type = "paste";

    @SerializedName("content")
    public String content;

    public PasteTextConfig(String content) {
        this.content = content;
    }
}
