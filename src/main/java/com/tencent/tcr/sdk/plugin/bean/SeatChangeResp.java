/*
 * Gson-mapped reply to a seat change, where code carries 0 or one of the status constants declared
 * below.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 换座响应
 */
public class SeatChangeResp {
    @SerializedName("type")
    public String type;
    @SerializedName("code")
    public int code;

    /**
     * Failure values compared against code; these sit in the 1001 to 1007 range, while
     * STATUS_SUCCESS is 0.
     */
    public static final int STATUS_INVALID_SEAT_INDEX = 1001;
    public static final int STATUS_NO_AUTHORIZED = 1002;
    public static final int STATUS_NO_SUCH_ROLE = 1003;
    public static final int STATUS_NO_SUCH_USER = 1004;
    public static final int STATUS_ASSIGN_SEAT_FAILED = 1005;
    public static final int STATUS_SERVER_JSON_PARSE_FAILED = 1006;
    public static final int STATUS_HOST_IGNORE_SUBMIT = 1007;
    public static final int STATUS_SUCCESS = 0;
}
