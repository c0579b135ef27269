/*
 * Final fields holding one role application: the applying user's ID, the role requested and the
 * seat index.
 */
package com.tencent.tcr.sdk.api.data;

/**
 * 多人云游中某用户申请的角色和席位，随{@code MULTI_USER_ROLE_APPLY}事件下发
 */
public class RoleApplyInfo {

    public final String userID;
    public final MultiUser.Role role;
    public final int seatIndex;

    public RoleApplyInfo(String userID, MultiUser.Role role, int seatIndex) {
        this.userID = userID;
        this.role = role;
        this.seatIndex = seatIndex;
    }
}
