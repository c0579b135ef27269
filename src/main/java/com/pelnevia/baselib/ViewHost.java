/*
 * Declares a component attached into a FrameLayout with a Context, then released.
 */
package com.pelnevia.baselib;

import android.content.Context;
import android.widget.FrameLayout;

public interface ViewHost {
    void attach(Context ctx, FrameLayout parent);
    void release();
}
