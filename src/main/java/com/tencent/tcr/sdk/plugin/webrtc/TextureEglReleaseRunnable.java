/*
 * Passes a TextureEglRenderer and a CountDownLatch unchanged to SurfaceEglReleaseRunnable, which
 * does all of the release work.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import java.util.concurrent.CountDownLatch;

public class TextureEglReleaseRunnable extends SurfaceEglReleaseRunnable {
    public TextureEglReleaseRunnable(TextureEglRenderer renderer, CountDownLatch latch) {
        super(renderer, latch);
    }
}
