/*
 * Outgoing auto-login command with credentials: type and timeout are preset, and the constructor
 * supplies the user name and password.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class AutoLogin {

    /**
     * {"type":"auto_login","user_name":"","psw":"","timeout":300},
     */
    @SerializedName("type")
    public String type = "auto_login";

    /**
     * 5 * 60 = 300, the same value as in the sample JSON above.
     */
    @SerializedName("timeout")
    public int timeout = 5 * 60;

    @SerializedName("user_name")
    public String userName;

    @SerializedName("psw")
    public String password;

    public AutoLogin(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}
