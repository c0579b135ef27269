/*
 * Base for outgoing events: each subclass passes its "type" string to this constructor and adds
 * its own fields.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class EventBase {
    @SerializedName("type")
    public String type;

    public EventBase(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
