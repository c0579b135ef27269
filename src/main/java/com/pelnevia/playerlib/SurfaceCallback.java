/*
 * Surface lifecycle events that VideoPlayerView forwards from its SurfaceHolder to a registered
 * receiver.
 */
package com.pelnevia.playerlib;

import android.view.SurfaceHolder;

public interface SurfaceCallback {
    void onSurfaceCreated(SurfaceHolder holder);

    void onSurfaceDestroyed(SurfaceHolder holder);

    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);
}
