package com.pelnevia.m1.config;

import com.pelnevia.m1.sdk.StateListener;

/**
 * What the app hands to PlaySdk.startGame. PlaySdk.buildConfig copies it into CloudSessionUrls;
 * the comments say where each value ends up.
 */
public class SessionConfig {
    /** uid, unless the session info holds one. */
    public String clientVersion;
    /** tid (a number), unless the session info holds one. */
    public String authToken;
    /** The session-info JSON (sid, playUrl, playToken, playType, tid, uid, devId, appInfo, ...). */
    public String sdkVersion;
    /** Base address of the session API. */
    public String appKey;
    public int protocolType;
    /** containerId. */
    public long frameRate;
    /** appId of the apply request (a number). */
    public String serverHost;
    /** containerId of the apply request (a number). */
    public String sessionId;
    /** App version of the apply request (a number, 1 when absent). */
    public String language;
    /** demoCheck of the apply request. */
    public boolean audioEnabled;
    /** containerType of the apply request. */
    public String userId;
    /** videoQualityLevel of the apply request. */
    public int deviceId;
    /** callbackEvtKey of the apply request. */
    public String qualityProfile;
    /** clientIp of the apply request. */
    public String bitrateProfile;
    public String region;
    /** TCR connect timeout in ms, used when above 0. */
    public long timeoutMillis;
    /** The X-Token of every request. */
    public String codec;
    public boolean hdrEnabled;
    /** netType of the apply request. */
    public String packageName;
    /** extParams of the apply request. */
    public String platform;
    /** Port of the TCR custom data channel. */
    public int resolutionLevel;
    /** Gets every event and error of the session; must not be null. */
    public StateListener sdkEnv;

    public String getClientVersion() { return clientVersion; }

    public String getAuthToken() { return authToken; }

    public String getSdkVersion() { return sdkVersion; }

    public String getAppKey() { return appKey; }

    public int getProtocolType() { return protocolType; }

    public long getFrameRate() { return frameRate; }

    public String getServerHost() { return serverHost; }

    public String getSessionId() { return sessionId; }

    public String getLanguage() { return language; }

    public boolean isAudioEnabled() { return audioEnabled; }

    public String getUserId() { return userId; }

    public int getDeviceId() { return deviceId; }

    public String getQualityProfile() { return qualityProfile; }

    public String getBitrateProfile() { return bitrateProfile; }

    public String getRegion() { return region; }

    public long getTimeoutMillis() { return timeoutMillis; }

    public String getCodec() { return codec; }

    public boolean isHdrEnabled() { return hdrEnabled; }

    public String getPackageName() { return packageName; }

    public String getPlatform() { return platform; }

    public int getResolutionLevel() { return resolutionLevel; }

    public StateListener getSdkEnv() { return sdkEnv; }
}
