package com.pelnevia.m1.sdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.pelnevia.m1.data.CloudSessionUrls;

/**
 * Lifecycle of a cloud session. attach supplies the activity, the container view and the session
 * URLs.
 */
public interface Session {

    void attach(Activity ctx, FrameLayout view, CloudSessionUrls urls);

    void init();

    void release();

    void destroy();

    void pause();

    void stop();

    void resumeSession();

    void setErrorListener(StateListener listener);

    void startSurface();
}
