/*
 * Message about whether auto login can start now. isValid accepts it only when type is
 * "can_auto_login_now".
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class CheckAutoLoginConfig implements ICheckable {
    /**
     * {"type": "can_auto_login_now","status": 0}
     */
    @SerializedName("type")
    public String type;
    @SerializedName("status")
    public String status;

    public CheckAutoLoginConfig(String type, String status) {
        this.type = type;
        this.status = status;
    }

    @Override
    public boolean isValid() {
        // Calls equals on type, so a null type throws instead of returning false.
        return this.type.equals("can_auto_login_now");
    }
}
