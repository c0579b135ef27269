/*
 * Immutable value for one pointer in a batched move; TouchProtocolBuilder writes its fields in the
 * order they are declared.
 */
package com.pelnevia.m1.config;

/**
 * One pointer of a move: raw and normalised (0..1) position, pressure and size.
 */
public final class TouchPoint {
    public final int pointerId;
    public final float x;
    public final float y;
    public final float pressure;
    public final float size;
    public final float normX;
    public final float normY;

    /**
     * The arguments follow the field order, and the floats can be swapped without a compiler
     * error, so their order must be kept.
     */
    public TouchPoint(int pointerId, float x, float y, float pressure, float size, float normX, float normY) {
        this.pointerId = pointerId;
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.size = size;
        this.normX = normX;
        this.normY = normY;
    }
}
