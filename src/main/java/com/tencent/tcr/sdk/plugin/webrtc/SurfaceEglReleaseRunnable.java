package com.tencent.tcr.sdk.plugin.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the render thread once the renderer's EGL surface is gone: marks it gone and lets the
 * waiting thread go on.
 */
public class SurfaceEglReleaseRunnable implements Runnable {
    public final SurfaceEglRenderer renderer;
    public final CountDownLatch latch;

    public SurfaceEglReleaseRunnable(SurfaceEglRenderer renderer, CountDownLatch latch) {
        this.renderer = renderer;
        this.latch = latch;
    }

    @Override
    public void run() {
        renderer.eglSurface = null;
        latch.countDown();
    }
}
