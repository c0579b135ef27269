/*
 * Feeds decoded frames to its SurfaceEglRenderer and ties that renderer's EGL surface to the
 * lifetime of the holder's surface. It sizes itself to the rotated frame: a resolution change
 * stores the rotated size on the main thread and requests layout, then onMeasure and onLayout read
 * that size. Renderer events reach the listener given to init, which must be called on the main
 * thread.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.twebrtc.EglBase;
import org.twebrtc.EglRenderer;
import org.twebrtc.GlRectDrawer;
import org.twebrtc.RendererCommon;
import org.twebrtc.ThreadUtils;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * The SurfaceView renderer, the twin of TextureViewRenderer: frames go to its SurfaceEglRenderer,
 * which renders into the view's surface while it exists, and the renderer's events are passed on.
 */
public class SurfaceRenderView extends SurfaceView implements SurfaceHolder.Callback, VideoSink,
        RendererCommon.RendererEvents {

    public final SurfaceEglRenderer eglRenderer;
    public RendererCommon.RendererEvents rendererEvents;

    public int frameWidth;
    public int frameHeight;
    public final RendererCommon.VideoLayoutMeasure layoutMeasure = new RendererCommon.VideoLayoutMeasure();

    public SurfaceRenderView(Context context) {
        super(context);
        // An empty name is the fallback when the view's ID names no resource; getResourceEntryName
        // throws NotFoundException in that case.
        String resourceName = "";
        try {
            resourceName = getResources().getResourceEntryName(getId());
        } catch (Resources.NotFoundException ignored) {
        }
        eglRenderer = new SurfaceEglRenderer(resourceName, context);
        // Registered in the constructor, so surfaceCreated and surfaceDestroyed reach the renderer
        // from the very first surface.
        getHolder().addCallback(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        // Throws unless called on the main thread.
        ThreadUtils.checkIsOnMainThread();
        this.rendererEvents = rendererEvents;
        // Clearing the size drops the dimensions of any earlier stream before this renderer starts
        // again.
        frameWidth = 0;
        frameHeight = 0;
        eglRenderer.init(sharedContext, this, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }

    @Override
    public void onFirstFrameRendered() {
        if (rendererEvents != null) {
            rendererEvents.onFirstFrameRendered();
        }
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        if (rendererEvents != null) {
            rendererEvents.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }
        // Any rotation other than 0 or 180 swaps the sides: a 1280x720 frame at 90 degrees lays
        // out as 720x1280.
        final boolean swap = rotation != 0 && rotation != 180;
        final int rotatedWidth = swap ? videoHeight : videoWidth;
        final int rotatedHeight = swap ? videoWidth : videoHeight;
        // frameWidth and frameHeight are read by onMeasure on the main thread.
        Runnable relayout = new Runnable() {
            @Override
            public void run() {
                frameWidth = rotatedWidth;
                frameHeight = rotatedHeight;
                requestLayout();
            }
        };
        // Callbacks may arrive on the render thread; only the main thread applies the change
        // directly, and any other thread posts it to the view's queue.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            relayout.run();
        } else {
            post(relayout);
        }
    }

    @Override
    public void onFrozenUpdated(boolean isFrozen) {
        if (rendererEvents != null) {
            rendererEvents.onFrozenUpdated(isFrozen);
        }
    }

    @Override
    public void onStats(int width, int height, float fps, long startTime, long renderTime) {
        if (rendererEvents != null) {
            rendererEvents.onStats(width, height, fps, startTime, renderTime);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnMainThread();
        // Measured from the specs and the rotated frame size stored by the relayout step.
        Point size = layoutMeasure.measure(widthSpec, heightSpec, frameWidth, frameHeight);
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnMainThread();
        // Aspect ratio of the laid-out view, e.g. 1080 wide by 1920 high gives 0.5625.
        eglRenderer.setLayoutAspectRatio((float) (right - left) / (float) (bottom - top));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // attachSurface may route the holder through the super-resolution pipeline before the EGL
        // surface is made.
        eglRenderer.attachSurface(holder);
    }

    /**
     * Size changes need no work here; the new layout reaches the renderer through onLayout.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blocks until the render thread has released the EGL surface, so nothing draws into the
        // holder's surface after this callback returns.
        eglRenderer.detachSurface();
    }

    public void setScaleType(EglRenderer.ScaleType type) {
        eglRenderer.setScaleType(type);
    }

    public void setVideoRotation(int videoRotation) {
        eglRenderer.setDegree(videoRotation);
    }
}
