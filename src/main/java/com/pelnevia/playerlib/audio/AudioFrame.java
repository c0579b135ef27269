/*
 * Pooled audio buffer; size counts the valid bytes in data.
 */
package com.pelnevia.playerlib.audio;

public class AudioFrame {
    public int size;
    public byte[] data;
}
