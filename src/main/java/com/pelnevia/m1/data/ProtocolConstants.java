package com.pelnevia.m1.data;

/**
 * Header values of the input packets sent to the player (layout in TouchProtocolBuilder).
 */
public final class ProtocolConstants {
    public static final int protocolVersion = 1;
    /** Channel of the touch packets. */
    public static final int channelTouch = 2;
    /** Channel of the I-frame and suspend requests. */
    static final int channelControl = 1;
}
