package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.tcr.sdk.plugin.impl.SuperResolutionProcessor;

import java.util.concurrent.CountDownLatch;

import org.twebrtc.EglRenderer;
import org.twebrtc.ThreadUtils;

/**
 * Renders into the surface of a view (a SurfaceHolder, or a SurfaceTexture for the TextureView
 * renderer). With super resolution on and the Monet pipeline running, frames go into Monet's input
 * and Monet draws into the view's surface; otherwise frames go straight to the view's surface.
 */
public class SurfaceEglRenderer extends EglRenderer {
    public final Context context;
    /**
     * What the EGL surface is made on: the view's surface or Monet's input; null while there is none.
     */
    public volatile Object eglSurface;
    public volatile boolean superResolutionEnabled;
    /**
     * The view's surface while it exists.
     */
    public volatile Object viewSurface;
    public SuperResolutionProcessor superResolution;

    public SurfaceEglRenderer(String name, Context context) {
        super(name);
        this.context = context;
    }

    public void attachSurface(Object surface) {
        viewSurface = surface;
        Object target = surface;
        if (superResolutionEnabled) {
            superResolution = new SuperResolutionProcessor();
            superResolution.initialize(context);
            if (superResolution.surfaceTexture != null) {
                superResolution.outputStream.updateSurface(surface instanceof SurfaceHolder
                        ? ((SurfaceHolder) surface).getSurface() : new Surface((SurfaceTexture) surface));
                target = superResolution.surfaceTexture;
            }
        }
        eglSurface = target;
        createEglSurface(target);
    }

    /**
     * The view's surface is going away: the EGL surface is released before this returns.
     */
    public void detachSurface() {
        CountDownLatch latch = new CountDownLatch(1);
        releaseEglSurface(new SurfaceEglReleaseRunnable(this, latch));
        ThreadUtils.awaitUninterruptibly(latch);
        viewSurface = null;
        releaseSuperResolution();
    }

    /**
     * Stores the setting; once the EGL surface has been released for the change, the surface is made
     * again with or without Monet.
     */
    public void setSuperResolution(boolean enable) {
        superResolutionEnabled = enable;
        if (eglSurface == null && viewSurface != null) {
            releaseSuperResolution();
            attachSurface(viewSurface);
        }
    }

    private void releaseSuperResolution() {
        if (superResolution != null) {
            superResolution.release();
            superResolution = null;
        }
    }

    @Override
    public void release() {
        super.release();
        eglSurface = null;
        releaseSuperResolution();
    }
}
