package com.tencent.tcr.sdk.plugin.constant;

/**
 * Values reported with every record.
 */
public class PlatformConstant {
    /** the client platform of this SDK: Android */
    public static final Long PLATFORM = 1L;
}
