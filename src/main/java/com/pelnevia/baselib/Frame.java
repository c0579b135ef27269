/*
 * Empty type that Renderer.setBounds takes as its argument.
 */
package com.pelnevia.baselib;

public interface Frame { // marker
}
