/*
 * Forwards SurfaceTexture lifecycle callbacks to SurfaceEglRenderer. A texture that becomes
 * available is attached as the render surface, and a destroyed one is detached. Size changes and
 * frame updates are ignored.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;

/**
 * The renderer of TextureViewRenderer: a SurfaceEglRenderer on the TextureView's SurfaceTexture.
 */
public class TextureEglRenderer extends SurfaceEglRenderer {

    public TextureEglRenderer(String name, Context context) {
        super(name, context);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        attachSurface(texture);
    }

    /**
     * detachSurface runs before the method returns, so the renderer has let go of the texture by
     * the time true is reported to the caller.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        detachSurface();
        return true;
    }

    /**
     * Left empty: the attached surface is kept, and no resize is passed on.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
