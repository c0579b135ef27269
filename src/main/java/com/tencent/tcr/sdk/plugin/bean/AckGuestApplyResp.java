/*
 * Gson model of a reply that assigns a user a role and a seat index.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class AckGuestApplyResp {
    /**
     * "type": "guest_apply_reply",
     * "to_role": "player",
     * "user_id": "10586",
     * "seat_index": 12,
     */
    @SerializedName("type")
    public String type;

    @SerializedName("to_role")
    public String role;

    @SerializedName("user_id")
    public String userID;

    /**
     * Stays 0 when the message has no seat_index.
     */
    @SerializedName("seat_index")
    public int seatIndex;
}
