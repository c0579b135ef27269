package com.pelnevia.m1.data;

/**
 * The session's settings and state, filled by PlaySdk.buildConfig and SessionRequester.
 */
public class CloudSessionUrls {
    public String uid;
    public long tid;
    public long sid;
    /** playUrl: where the SDP goes. */
    public String playUrl;
    public String playToken;
    /** playType: 2 takes the TCR path. */
    public int playType;
    public String devId;
    public long noInputTimeoutS;
    /** appInfo.appId. */
    public int appId;
    /** appInfo.supportDevices. */
    public String supportDevices;
    /** appInfo.platformType: "android" takes mobile touch on the TCR path. */
    public String platformType;
    /** Base address of the session API, the front of every URL below. */
    public String baseUrl;
    public int port;
    public long containerId;
    /** appId of the apply request. */
    public int applyAppId;
    /** containerId of the apply request. */
    public int applyContainerId;
    /** App version of the apply request. */
    public int appVersion;
    /** demoCheck of the apply request. */
    public boolean demoCheck;
    /** containerType of the apply request. */
    public String containerType;
    /** videoQualityLevel of the apply request. */
    public int videoQualityLevel;
    /** callbackEvtKey of the apply request. */
    public String callbackEvtKey;
    /** clientIp of the apply request. */
    public String clientIp;
    public String region;
    /** TCR connect timeout in ms. */
    public long connectTimeoutMs;
    /** X-Token of every request; PlaySdk.setSessionTag replaces it. */
    public String token;
    public boolean connected;
    /** netType of the apply request. */
    public String netType;
    /** extParams of the apply request. */
    public String extParams;
    /** Network available; a reconnect needs it. */
    public boolean networkAvailable;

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
