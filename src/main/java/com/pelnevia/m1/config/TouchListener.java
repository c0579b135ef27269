/*
 * Callback for touch input: single pointers go down and up through onPointerStart and onPointerEnd
 * with their contact geometry, while moves of several pointers arrive together as a TouchPoint
 * array.
 */
package com.pelnevia.m1.config;

/**
 * Touches taken by XYSurfaceView, in the order they happened.
 */
public interface TouchListener {
    void onPointerStart(int pointerId, int toolType, float x, float y, float pressure, float majorRadius,
                        float minorRadius, float orientation);

    void onPointerEnd(int pointerId, int toolType, float x, float y, float pressure, float majorRadius,
                      float minorRadius, float orientation);

    void onTouchBatch(int toolType, TouchPoint[] points);
}
