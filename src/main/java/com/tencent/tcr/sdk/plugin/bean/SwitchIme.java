package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The keyboard switching request sent to the server
 */
public class SwitchIme {
    @SerializedName("type")
    public String type = "switch_ime";
    @SerializedName("ime")
    public String ime;

    /**
     * A true argument selects "local", and false selects "cloud".
     */
    public SwitchIme(boolean isVInput) {
        this.ime = isVInput ? "local" : "cloud";
    }
}
