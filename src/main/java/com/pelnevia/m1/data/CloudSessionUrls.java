package com.pelnevia.m1.data;

/**
 * The session's settings and state, filled by PlaySdk.buildConfig and SessionRequester. The
 * field names do not tell their contents; the comments do.
 */
public class CloudSessionUrls {
    /** uid. */
    public String sessionStatus;
    /** tid. */
    public long lastHeartbeatTime;
    /** sid. */
    public long secondaryPortOffset;
    /** playUrl: where the SDP goes. */
    public String serverAddress;
    /** playToken. */
    public String serverRegion;
    /** playType: 2 takes the TCR path. */
    public int qualityLevel;
    /** devId. */
    public String sessionMessage;
    /** noInputTimeoutS. */
    public long heartbeatInterval;
    /** appInfo.appId. */
    public int retryCount;
    /** appInfo.supportDevices. */
    public String clientIp;
    /** appInfo.platformType: "android" takes mobile touch on the TCR path. */
    public String clientId;
    /** Base address of the session API, the front of every URL below. */
    public String baseUrl;
    public int port;
    /** containerId. */
    public long startTime;
    /** appId of the apply request. */
    public int maxRetries;
    /** containerId of the apply request. */
    public int bitrate;
    /** App version of the apply request. */
    public int fpsLimit;
    /** demoCheck of the apply request. */
    public boolean reconnecting;
    /** containerType of the apply request. */
    public String errorMessage;
    /** videoQualityLevel of the apply request. */
    public int errorCode;
    /** callbackEvtKey of the apply request. */
    public String traceId;
    /** clientIp of the apply request. */
    public String requestId;
    public String region;
    /** TCR connect timeout in ms. */
    public long expireTime;
    /** X-Token of every request; PlaySdk.setSessionTag replaces it. */
    public String ticket;
    public boolean connected;
    /** netType of the apply request. */
    public String sessionTicket;
    /** extParams of the apply request. */
    public String roomId;
    /** Network available; a reconnect needs it. */
    public boolean useTls;

    public String getApplyUrl() {
        return baseUrl + "/session/apply";
    }

    public String getQueryUrl() {
        return baseUrl + "/session/query";
    }

    public String getReconnectionUrl() {
        return baseUrl + "/session/reconnect";
    }

    public String getCloseUrl() {
        return baseUrl + "/session/close";
    }

    public String getQualityEventUrl() {
        return baseUrl + "/event/report";
    }

    public String getHeartbeatUrl(String sid) {
        return baseUrl + "/session/heartbeat/" + sid;
    }
}
