/*
 * Gson model of a disconnect reply, with a code and a message.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class DisconnectResponse implements ICheckable {
    /**
     * "type": "disconnect_resp",
     * "code": 1,
     * "message": "SERVE_DISCONNECT_CODE_LOCAL"
     */
    @SerializedName("code")
    public int code = -1;
    @SerializedName("message")
    public String message;

    @Override
    public boolean isValid() {
        // code starts at -1, and Gson keeps that value when the message has no "code". A missing
        // code is therefore invalid, while 0 or 1 is valid.
        return code > -1;
    }
}
