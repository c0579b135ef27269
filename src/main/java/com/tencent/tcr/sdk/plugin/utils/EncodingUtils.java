package com.tencent.tcr.sdk.plugin.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charset of every text the SDK sends or reads.
 */
public class EncodingUtils {

    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final Charset UTF8 = CHARSET;
}
