/*
 * Outgoing request to move a user to a role and seat, sent with the preset type
 * "submit_seat_change". Instances have value equality over user, role and seat.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class ApplySeatChangeAck {
    /**
     * type = submit_seat_change
     * user_id 提交变动的成员id
     * to_role 目标切换的角色
     * seat_index 位置id(若切换角色不为player,则值为-1；若切换角色为player，用于指定玩家切换到哪个位置上；若为-1，表示未指定，服务器将挑选一个可用位置)
     */
    @SerializedName("type")
    public String type = "submit_seat_change";

    @SerializedName("user_id")
    public String userID;

    @SerializedName("to_role")
    public String role;

    @SerializedName("seat_index")
    public int seatIndex;

    public ApplySeatChangeAck(String userID, String role, int seatIndex) {
        this.userID = userID;
        this.role = role;
        this.seatIndex = seatIndex;
    }

    /**
     * Calls equals on userID and role, so both must be non-null. type is left out of the
     * comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplySeatChangeAck that = (ApplySeatChangeAck) o;
        return seatIndex == that.seatIndex &&
                userID.equals(that.userID) &&
                role.equals(that.role);
    }

    @Override
    public int hashCode() {
        // Adds the three parts together, so objects equal under equals get the same hash.
        // role.toString() returns the String itself.
        return userID.hashCode() + role.toString().hashCode() + seatIndex;
    }
}
