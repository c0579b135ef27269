/*
 * Base FrameLayout for the player that owns a single surface child. getSurfaceView creates it on
 * first use as a full-size transparent XYSurfaceView and returns that same instance until
 * clearViews. Subclasses supply start, while the keyboard, controller-config and device hooks here
 * do nothing or return an empty string.
 */
package com.pelnevia.m1.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

public abstract class XYPlayerView extends FrameLayout {

    public final Activity activity;

    public XYSurfaceView surfaceView;

    public XYPlayerView(Activity context) {
        super(context);
        this.activity = context;
    }


    /**
     * Lazily adds the surface with MATCH_PARENT on both axes. Later calls return the same view
     * without adding another.
     */
    public XYSurfaceView getSurfaceView() {
        if (surfaceView == null) {
            surfaceView = new XYSurfaceView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            surfaceView.setBackgroundColor(Color.TRANSPARENT);
            addView(surfaceView, layoutParams);
        }
        return surfaceView;
    }

    public abstract void start(String supportDevices);


    /**
     * Dropping the reference makes the next getSurfaceView build and add a fresh surface.
     */
    public void clearViews() {
        removeAllViews();
        surfaceView = null;
    }


    public void setKeyboardCapsLockState(boolean lockEnabled) {

    }

    public void setVirtualControllerConfig(String config) {

    }

    public String getVirtualControllerConfig() {
        return "";
    }

    public String getSupportDevices() {
        return "";
    }
}
