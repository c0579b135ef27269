/*
 * Touch input message built per pointer event. The base class gets the tag "event_touch", and Gson
 * serializes the coordinates, event type, finger id, width, height and timestamp.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Custom touch  information of users
 *
 */
public class TouchEvent extends EventBase {
    @SerializedName("x")
    public float x;
    @SerializedName("y")
    public float y;
    @SerializedName("event_type")
    public int eventType;
    @SerializedName("finger_id")
    public int fingerID;
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    /**
     * Taken as given from the caller; nothing here checks or converts it.
     */
    @SerializedName("timestamp")
    public long timestamp;

    /**
     * @param x coordinateX
     * @param y coordinateY
     * @param eventType Event type
     * @param fingerID Finger id
     */
    public TouchEvent(
        float x,
        float y,
        int eventType,
        int fingerID,
        int width,
        int height,
        long timestamp) {
        // The tag goes to EventBase before the subclass fields are filled.
        super("event_touch");
        this.x = x;
        this.y = y;
        this.eventType = eventType;
        this.fingerID = fingerID;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }
}
