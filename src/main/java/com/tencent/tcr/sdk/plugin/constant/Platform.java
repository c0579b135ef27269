package com.tencent.tcr.sdk.plugin.constant;

/**
 * The platform of the cloud app, from the server session's "plat".
 */
public enum Platform {
    PC,
    ANDROID
}
