/*
 * Decodes and checks the server's session answer, then exposes its connection and user details. A
 * base64 string goes through parseBase64ServerSession, which checks the alphabet and padding,
 * decodes the bytes as UTF-8 and hands the JSON to parse. parse maps the JSON with Gson through
 * JsonUtils and keeps the result only if isValid accepts it. Any failure yields null, so callers
 * must null-check. getServerIp prefers a distinct source_server_ip over server_ip, while getOcIp
 * returns server_ip unchanged.
 */
package com.tencent.tcr.sdk.plugin.bean;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.plugin.utils.EncodingUtils;
import com.tencent.tcr.sdk.plugin.utils.JsonUtils;

/**
 * OC server information and user information after connection
 */
public class ServerSession {
    /**
     * The only code value isValid accepts.
     */
    public static final int SERVER_ANSWER_CODE_OK = 0;
    public static final int SERVER_ANSWER_CODE_BUSY = 1;

    private static final String TAG = "ServerSession";

    @SerializedName("type")
    public String type;
    @SerializedName("sdp")
    public String sdp;
    @SerializedName("plat")
    public String platform;
    @SerializedName("server_ip")
    public String serverIp;
    /**
     * Keeps "7392" when the JSON omits server_port, because Gson builds the object through the
     * implicit no-arg constructor, which runs field initializers.
     */
    @SerializedName("server_port")
    public String serverPort = "7392";
    @SerializedName("user_ip")
    public String userIp;
    @SerializedName("user_distance_km")
    public String userDistance;
    @SerializedName("source_server_ip")
    public String sourceIp;
    @SerializedName("host_user_id")
    public String hostUserID;
    @SerializedName("app_id")
    public long appId;
    @SerializedName("server_version")
    public String serverVersion;
    @SerializedName("game_id")
    public String gameID;
    @SerializedName("region")
    public String region;
    /**
     * Starts at -1, so JSON that lacks code fails isValid instead of reading as 0 (OK).
     */
    @SerializedName("code")
    public int code = -1;
    /**
     * Mapped from retcode; isValid also requires it to be 0, which is its value when the key is
     * absent.
     */
    @SerializedName("retcode")
    public int codeOnlyForReconnection;
    @SerializedName("message")
    public String message;
    @SerializedName("request_id")
    public String requestID;
    @SerializedName("user_id")
    public String userID;
    @SerializedName("input_seat")
    public int inputSeat;
    @SerializedName("role")
    public String role;

    @SerializedName("plan")
    public String plan;
    @SerializedName("instance_type")
    public String instanceType;
    @SerializedName("metric_key")
    public String metricKey;
    /**
     * Nested width and height taken from the "video" key.
     */
    @SerializedName("video")
    public VideoResolution videoResolution;
    @SerializedName("plan_meta")
    public PlanMeta planMeta;
    @SerializedName("screen_config")
    public ScreenConfig screenConfig;
    @SerializedName("sdk_config")
    public SdkConfig sdkConfig;

    /**
     * parsing server info  after base64Session  is base64 encoding
     *
     * @param base64Session info after encoding
     * @return null if fail to parse
     */
    public static ServerSession parseBase64ServerSession(String base64Session) {
        // Rejects null, empty or non-base64 text before decoding. The pattern needs whole
        // 4-character groups with optional trailing = or == padding, so "abc", URL-safe - or _,
        // and any whitespace or line breaks all return null.
        if (TextUtils.isEmpty(base64Session) || !base64Session.matches(
            "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|"
                + "[A-Za-z0-9+/]{2}==)?$")) {
            LogUtils.info(TAG, "serverSession not base64 encoded:" + base64Session);
            return null;
        }
        // The decoded bytes are read as UTF-8 and passed to parse, so parse's null-on-invalid
        // rules apply here too.
        String serverSession = new String(
            Base64.decode(base64Session, Base64.NO_WRAP), EncodingUtils.UTF8);
        LogUtils.info(TAG, "serverSession:" + serverSession);
        return parse(serverSession);
    }

    /**
     * A session is usable only when code is 0, retcode is 0 and sdp is non-empty; e.g. code 1
     * (busy), or an OK code with an empty sdp, fails.
     */
    private boolean isValid() {
        return code == SERVER_ANSWER_CODE_OK && codeOnlyForReconnection == 0 && !TextUtils.isEmpty(sdp);
    }

    /**
     * parsing Json setting
     *
     * @param json JSON setting
     * @return null if Json is invalid
     */
    public static ServerSession parse(String json) {
        // A null mapping result is logged as a warning and returned as null.
        ServerSession session = JsonUtils.fromJson(json, ServerSession.class, true);
        if (session == null) {
            LogUtils.warn(TAG, "parse() fromJson fail.");
            return null;
        }
        // Answers that map but are unusable are logged with every field through toString, then
        // dropped.
        if (!session.isValid()) {
            LogUtils.error(TAG, "parse() session !valid. session=" + session);
            return null;
        }
        return session;
    }

    /**
     * Server Ip
     *
     * @return serverIp
     */
    public String getOcIp() {
        // Returns server_ip unchanged, unlike getServerIp, which may substitute the source
        // address.
        return serverIp;
    }

    /**
     * source ip if set and different from the server ip
     *
     * @return sourceIp or serverIp
     */
    public String getServerIp() {
        // With source A and server B this returns A; an empty source, or a source equal to B,
        // returns B.
        if (!TextUtils.isEmpty(sourceIp) && !TextUtils.equals(sourceIp, serverIp)) {
            return sourceIp;
        } else {
            return serverIp;
        }
    }

    public boolean isTcrJ() {
        // True only for one exact plan value; a null or any other plan gives false.
        return TextUtils.equals(plan, "MobilePlanJetson");
    }

    @Override
    @NonNull
    public String toString() {
        // Lists every mapped field except plan and planMeta; nested objects print through their
        // own toString, or as "null".
        return "ServerSession{" +
            "type='" + type + '\'' +
            ", sdp='" + sdp + '\'' +
            ", platform='" + platform + '\'' +
            ", serverIp='" + serverIp + '\'' +
            ", serverPort='" + serverPort + '\'' +
            ", userIp='" + userIp + '\'' +
            ", userDistance='" + userDistance + '\'' +
            ", sourceIp='" + sourceIp + '\'' +
            ", hostUserID='" + hostUserID + '\'' +
            ", appId=" + appId +
            ", serverVersion='" + serverVersion + '\'' +
            ", gameID='" + gameID + '\'' +
            ", region='" + region + '\'' +
            ", code=" + code +
            ", codeOnlyForReconnection=" + codeOnlyForReconnection +
            ", message='" + message + '\'' +
            ", requestID='" + requestID + '\'' +
            ", userID='" + userID + '\'' +
            ", inputSeat=" + inputSeat +
            ", role='" + role + '\'' +
            ", instanceType='" + instanceType + '\'' +
            ", metricKey='" + metricKey + '\'' +
            ", screenConfig=" + screenConfig +
            ", videoResolution=" + videoResolution +
            ", sdkConfig=" + sdkConfig +
            '}';
    }
}
