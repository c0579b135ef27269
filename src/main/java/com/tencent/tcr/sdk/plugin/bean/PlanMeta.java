/*
 * Gson model of session data: a session id and a stream URL.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class PlanMeta {
    /**
     * {
     * "stream_url":"",
     * "session_id" "define",
     * }
     */

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("stream_url")
    public String streamUrl;
}
