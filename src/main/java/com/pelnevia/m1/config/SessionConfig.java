package com.pelnevia.m1.config;

import com.pelnevia.m1.sdk.StateListener;

/**
 * What the app hands to PlaySdk.startGame. PlaySdk.buildConfig copies it into CloudSessionUrls;
 * the comments say where each value ends up.
 */
public class SessionConfig {
    /** uid, unless the session info holds one. */
    public String uid;
    /** tid (a number), unless the session info holds one. */
    public String tid;
    /** The session-info JSON (sid, playUrl, playToken, playType, tid, uid, devId, appInfo, ...). */
    public String sessionInfo;
    /** Base address of the session API. */
    public String baseUrl;
    public int protocolType;
    /** containerId. */
    public long containerId;
    /** appId of the apply request (a number). */
    public String appId;
    /** containerId of the apply request (a number). */
    public String applyContainerId;
    /** App version of the apply request (a number, 1 when absent). */
    public String appVersion;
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
    /** TCR connect timeout in ms, used when above 0. */
    public long connectTimeoutMs;
    /** The X-Token of every request. */
    public String token;
    public boolean hdrEnabled;
    /** netType of the apply request. */
    public String netType;
    /** extParams of the apply request. */
    public String extParams;
    /** Port of the TCR custom data channel. */
    public int dataChannelPort;
    /** Gets every event and error of the session; must not be null. */
    public StateListener stateListener;

    public String getUid() { return uid; }

    public String getTid() { return tid; }

    public String getSessionInfo() { return sessionInfo; }

    public String getBaseUrl() { return baseUrl; }

    public int getProtocolType() { return protocolType; }

    public long getContainerId() { return containerId; }

    public String getAppId() { return appId; }

    public String getApplyContainerId() { return applyContainerId; }

    public String getAppVersion() { return appVersion; }

    public boolean isDemoCheck() { return demoCheck; }

    public String getContainerType() { return containerType; }

    public int getVideoQualityLevel() { return videoQualityLevel; }

    public String getCallbackEvtKey() { return callbackEvtKey; }

    public String getClientIp() { return clientIp; }

    public String getRegion() { return region; }

    public long getConnectTimeoutMs() { return connectTimeoutMs; }

    public String getToken() { return token; }

    public boolean isHdrEnabled() { return hdrEnabled; }

    public String getNetType() { return netType; }

    public String getExtParams() { return extParams; }

    public int getDataChannelPort() { return dataChannelPort; }

    public StateListener getStateListener() { return stateListener; }
}
