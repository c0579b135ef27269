/*
 * Snapshot of multi-user seats: this user's ID, the player and viewer lists, the player limit and
 * the count of player seats left.
 */
package com.tencent.tcr.sdk.api.data;

import java.util.List;

/**
 * 多人云游的席位信息，随{@code MULTI_USER_SEAT_INFO}事件下发
 */
public class MultiUserSeatInfo {

    public final String userID;
    public final List<MultiUser> players;
    public final List<MultiUser> viewers;
    public final int maxPlayer;
    public final int playerLeft;

    public MultiUserSeatInfo(String userID, List<MultiUser> players, List<MultiUser> viewers, int maxPlayer,
            int playerLeft) {
        this.userID = userID;
        // Both lists are stored as passed, not copied, so a change to the caller's list shows
        // here.
        this.players = players;
        this.viewers = viewers;
        this.maxPlayer = maxPlayer;
        this.playerLeft = playerLeft;
    }
}
