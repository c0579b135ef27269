package com.pelnevia.m1.data;

import com.pelnevia.m1.config.TouchPoint;

import java.nio.ByteBuffer;

/**
 * Binary input packets for PlayerManager.inputData, all big-endian: a frame header (version u8,
 * channel u8, payload length u32) followed by the payload, whose first byte is the message type.
 * <ul>
 * <li>touch point (type 0 end, 1 start): type u8, pointerId i32, toolType i32, then x, y,
 * pressure, major, minor, orientation as f32;</li>
 * <li>touch points (type 2 move): type u8, toolType i32, count i32, then per point pointerId i32
 * and x, y, pressure, size, normX, normY as f32;</li>
 * <li>I-frame request (type 3) and suspend (type 4): the type byte alone, on the control channel,
 * header included.</li>
 * </ul>
 */
public final class TouchProtocolBuilder {
    private static final int HEADER_LENGTH = 6;
    private static final int TYPE_IFRAME_REQUEST = 3;
    private static final int TYPE_SUSPEND = 4;

    public static byte[] buildFrameHeader(int payloadLength, int version, int channel) {
        return ByteBuffer.allocate(HEADER_LENGTH).put((byte) version).put((byte) channel).putInt(payloadLength).array();
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    public static byte[] buildIFrameRequest() {
        return buildControl(TYPE_IFRAME_REQUEST);
    }

    public static byte[] buildSuspendRequest() {
        return buildControl(TYPE_SUSPEND);
    }

    private static byte[] buildControl(int type) {
        byte[] payload = {(byte) type};
        return concatBytes(buildFrameHeader(payload.length, ProtocolConstants.protocolVersion,
                ProtocolConstants.channelControl), payload);
    }

    public static byte[] buildTouchPointMessage(int type, int pointerId, int toolType, float x, float y, float pressure,
                                                float major, float minor, float orientation) {
        return ByteBuffer.allocate(1 + 4 * 2 + 4 * 6).put((byte) type).putInt(pointerId).putInt(toolType)
                .putFloat(x).putFloat(y).putFloat(pressure).putFloat(major).putFloat(minor).putFloat(orientation)
                .array();
    }

    public static byte[] buildTouchPointsMessage(int type, int toolType, TouchPoint[] points) {
        ByteBuffer buffer = ByteBuffer.allocate(1 + 4 * 2 + points.length * (4 + 4 * 6))
                .put((byte) type).putInt(toolType).putInt(points.length);
        for (TouchPoint p : points) {
            buffer.putInt(p.pointerId).putFloat(p.x).putFloat(p.y).putFloat(p.pressure).putFloat(p.size)
                    .putFloat(p.normX).putFloat(p.normY);
        }
        return buffer.array();
    }
}
