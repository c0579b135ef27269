/*
 * Outgoing seat-change request serialized by Gson; type defaults to "seat_change", and the
 * constructor sets the user, the target role and the seat index.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 换座请求
 */
public class SeatChangeAck {
    @SerializedName("type")
    public String type = "seat_change";
    @SerializedName("user_id")
    public String userID;
    @SerializedName("to_role")
    public String role;
    @SerializedName("seat_index")
    public int seatIndex;

    public SeatChangeAck(String userID, String role, int seatIndex) {
        this.userID = userID;
        this.role = role;
        this.seatIndex = seatIndex;
    }
}
