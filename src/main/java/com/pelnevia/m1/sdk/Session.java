/*
 * Declares the operations of a session: attaching to an activity, view and URLs, creating it with
 * a state listener, applying, rendering, suspending, resuming and destroying it.
 */
package com.pelnevia.m1.sdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.pelnevia.m1.data.CloudSessionUrls;

public interface Session {

    void attach(Activity ctx, FrameLayout view, CloudSessionUrls urls);

    void init();

    void applySession();

    void destroy();

    void startRender();

    void suspend();

    void resumeSession();

    void createSession(StateListener listener);

    void startSurface();
}
