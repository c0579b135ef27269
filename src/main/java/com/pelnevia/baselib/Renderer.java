/*
 * Declares a renderer taking Frame bounds, a scale and a Rect layout in a FrameLayout.
 */
package com.pelnevia.baselib;

import android.graphics.Rect;
import android.widget.FrameLayout;

public interface Renderer {
    void setBounds(Frame frame);
    void setScale(float scale);
    void layout(FrameLayout parent, Rect bounds);
    void destroy();
}
