/*
 * Returns a new StringBuilder already holding the given text.
 */
package com.pelnevia.baselib.utils;

public final class Strings {
    public static StringBuilder builderOf(String filename) {
        return (new StringBuilder()).append(filename);
    }
}
