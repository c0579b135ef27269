/*
 * Gson model of a mic status reply, with a result code, a status and a user id.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class MicStatusResp {
    /**
     * Known values of the code field; other codes have no constant here.
     */
    public static final int STATUS_SUCCESS = 0;//成功
    public static final int STATUS_NO_AUTHORIZED = 1002;//未授权
    public static final int STATUS_NO_SUCH_USER = 1004;//没有该用户
    /**
     * 0 1017  询问成员语音状态
     * { "type": "mic_status_reply",
     * "code": 0,
     * "status": 1,
     * "user_id": "" }
     * <p>
     * code 1002 未授权
     * 1004 没有这个用户
     * status语音功能状态，取值：0表示关闭，1表示打开
     */
    @SerializedName("type")
    public String type;

    @SerializedName("code")
    public int code;

    /**
     * The JSON key "status" fills micStatus, which is separate from code, the field that reports
     * whether the query itself succeeded.
     */
    @SerializedName("status")
    public int micStatus;

    @SerializedName("user_id")
    public String userId;

    @NonNull
    @Override
    public String toString() {
        return "MicStatusResp{" +
                "type='" + type + '\'' +
                ", code=" + code +
                ", micStatus=" + micStatus +
                ", userId='" + userId + '\'' +
                '}';
    }
}
