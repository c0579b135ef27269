/*
 * Gson model of the room seat sync message: the max_players count, the player_left count, and the
 * current player and viewer lists as MultiUser entries.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.sdk.api.data.MultiUser;

import java.util.List;

public class AckSyncSeatInfoResp {
    /**
     * 0           1003    房间座位状态同步
     * { "type": "room_seat_sync",
     * "max_players": 2,
     * "player_left": 1,
     * "players": [  { } ],
     * "viewers": [  { } ]
     */
    @SerializedName("type")
    public String type;

    @SerializedName("max_players")
    public int maxPlayer;

    @SerializedName("player_left")
    public int playerLeft;

    /**
     * Both lists stay null when the message omits them, since no default is set.
     */
    @SerializedName("players")
    public List<MultiUser> players;

    @SerializedName("viewers")
    public List<MultiUser> viewers;
}
