/*
 * Declares a consumer with a setup step and a process call per byte array.
 */
package com.pelnevia.baselib;

public interface DataProcessor {
    void init();
    void process(byte[] data);
}
