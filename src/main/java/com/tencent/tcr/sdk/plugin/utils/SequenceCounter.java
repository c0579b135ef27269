package com.tencent.tcr.sdk.plugin.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The process-wide sequence number of requests that expect an ack.
 */
public class SequenceCounter {

    public static final AtomicLong counter = new AtomicLong();
}
