/*
 * Renders WebRTC video frames into a TextureView through a TextureEglRenderer. SurfaceTexture
 * lifecycle callbacks and incoming frames are forwarded to that renderer, and renderer events are
 * relayed to an optional listener. When the frame resolution changes, the size after rotation is
 * stored and a relayout is requested on the main thread. onMeasure then sizes the view from that
 * frame size using VideoLayoutMeasure. init must run on the main thread before frames are
 * rendered.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.tencent.component.utils.LogUtils;

import org.twebrtc.EglBase;
import org.twebrtc.EglRenderer;
import org.twebrtc.GlRectDrawer;
import org.twebrtc.RendererCommon;
import org.twebrtc.ThreadUtils;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * 该类是一个SurfaceViewRenderer的简单翻版
 * 渲染TextureView
 */
public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener,
        VideoSink, RendererCommon.RendererEvents {

    public final TextureEglRenderer eglRenderer;
    public RendererCommon.RendererEvents rendererEvents;

    public int frameWidth;
    public int frameHeight;
    public final RendererCommon.VideoLayoutMeasure layoutMeasure =
            new RendererCommon.VideoLayoutMeasure();

    public TextureViewRenderer(Context context) {
        super(context);
        // The name stays empty when the view has no resource id, because looking up the entry name
        // then throws NotFoundException.
        String resourceName = "";

        try {
            resourceName = getResources().getResourceEntryName(getId());
        } catch (Resources.NotFoundException ignored) {
        }

        this.eglRenderer = new TextureEglRenderer(resourceName, context);
        // Registering itself as listener is what routes the surface lifecycle to eglRenderer.
        this.setSurfaceTextureListener(this);
    }

    /**
     * 初始化渲染的上下文信息及事件监听器
     *
     * @param sharedContext      共享Context
     * @param rendererEvents 渲染事件监听器
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        int[] configurationAttributes = EglBase.CONFIG_PLAIN;
        GlRectDrawer drawer = new GlRectDrawer();
        // Throws if called off the main thread, as onLayout and onMeasure do too.
        ThreadUtils.checkIsOnMainThread();
        this.rendererEvents = rendererEvents;
        // The frame size is cleared until the first resolution change reports the real size.
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.eglRenderer.init(sharedContext, this, configurationAttributes, drawer);
    }

    @Override
    public void onFirstFrameRendered() {
        if (rendererEvents != null) {
            rendererEvents.onFirstFrameRendered();
        }
    }

    /**
     * VideoSink interface.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        if (rendererEvents != null) {
            rendererEvents.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }

        int rotatedWidth;
        // A 90 or 270 rotation swaps the sides, so a 1920x1080 frame rotated 90 is measured as
        // 1080x1920.
        if (rotation != 0 && rotation != 180) {
            rotatedWidth = videoHeight;
        } else {
            rotatedWidth = videoWidth;
        }

        int rotatedHeight;
        if (rotation != 0 && rotation != 180) {
            rotatedHeight = videoWidth;
        } else {
            rotatedHeight = videoHeight;
        }

        // 在主线程更新帧尺寸并重新布局
        Runnable onMeasure1Runnable = new Runnable() {
            @Override
            public void run() {
                frameWidth = rotatedWidth;
                frameHeight = rotatedHeight;
                requestLayout();
            }
        };

        // The frame size is written only on the main thread, where onMeasure reads it; from other
        // threads the update is posted.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            onMeasure1Runnable.run();
        } else {
            post(onMeasure1Runnable);
        }
    }

    @Override
    public void onFrozenUpdated(boolean isFrozen) {
        if (rendererEvents != null) {
            rendererEvents.onFrozenUpdated(isFrozen);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnMainThread();
        // A 1080x1920 layout gives a ratio of 0.5625, which the renderer uses to fit the frame.
        float layoutAspectRatio = (float) (right - left) / (float) (bottom - top);
        eglRenderer.setLayoutAspectRatio(layoutAspectRatio);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnMainThread();
        // The measured size follows the rotated frame size stored by onFrameResolutionChanged.
        Point size = this.layoutMeasure.measure(widthSpec, heightSpec, this.frameWidth,
                this.frameHeight);
        this.setMeasuredDimension(size.x, size.y);
        LogUtils.info("TextureViewRendererWithMonet",
                "onMeasure(). New size: " + size.x + "x" + size.y);
    }

    @Override
    public void onStats(int width, int height, float fps, long startTime, long renderTime) {
        if (rendererEvents != null) {
            rendererEvents.onStats(width, height, fps, startTime, renderTime);
        }
    }

    /**
     * SurfaceTextureListener interface.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        eglRenderer.onSurfaceTextureAvailable(texture, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The renderer's return value tells the TextureView whether it may release the
        // SurfaceTexture itself.
        return eglRenderer.onSurfaceTextureDestroyed(texture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        eglRenderer.onSurfaceTextureSizeChanged(texture, width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        eglRenderer.onSurfaceTextureUpdated(texture);
    }

    public void setScaleType(EglRenderer.ScaleType type) {
        this.eglRenderer.setScaleType(type);
    }

    public void setVideoRotation(int videoRotation) {
        // The rotation is handled by eglRenderer's setDegree and does not change the measured
        // frame size.
        eglRenderer.setDegree(videoRotation);
    }
}
