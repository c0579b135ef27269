/*
 * Maps multi-player server codes 1001 to 1006 onto TcrCode constants, each paired with an English
 * message.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.util.Pair;

import com.tencent.tcr.sdk.api.TcrCode;

/**
 * Turns a nonzero multi-player server code into the SDK's code and message.
 */
public class ErrorCodes {

    /**
     * A new Pair is built on each call; first holds the SDK code and second the message, e.g. 1002
     * gives MULTI_PLAYER_NO_AUTHORIZED with the host-only text.
     */
    public static Pair<Integer, String> lookup(int serverCode) {
        switch (serverCode) {
            case 1001:
                return new Pair<>(TcrCode.MULTI_PLAYER_INVALID_SEAT_INDEX, "Invalid seat index.");
            case 1002:
                return new Pair<>(TcrCode.MULTI_PLAYER_NO_AUTHORIZED, "Only host user can do this.");
            case 1003:
                return new Pair<>(TcrCode.MULTI_PLAYER_NO_SUCH_ROLE, "No such role.");
            case 1004:
                return new Pair<>(TcrCode.MULTI_PLAYER_NO_SUCH_USER, "No such user, wrong userId.");
            case 1005:
                return new Pair<>(TcrCode.MULTI_PLAYER_ASSIGN_SEAT_FAILED, "Assign seat failed.");
            case 1006:
                return new Pair<>(TcrCode.MULTI_PLAYER_IGNORED_HOST_SUBMIT, "Host user's submit is ignored.");
            // Any other input, zero and negatives included, falls back to ERR_UNKNOWN.
            default:
                return new Pair<>(TcrCode.ERR_UNKNOWN, "Unknown error.");
        }
    }
}
