/*
 * Gson model of an auto-login reply, holding a status code and the user and game ids.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class AutoLoginResp {
    @SerializedName("status")
    public int status;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("game_id")
    public String gameId;
}
