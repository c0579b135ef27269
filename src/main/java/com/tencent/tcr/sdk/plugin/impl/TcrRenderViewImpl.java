/*
 * Implements the SDK render view on one of two WebRTC child views chosen by TcrRenderViewType:
 * SurfaceRenderView for SURFACE, TextureViewRenderer otherwise. Most methods branch on that type
 * and cast mRenderView. Construction creates a RendererEventHandler for the session and
 * initializes the child with the session's EGL context and that handler. It also adds a debug
 * panel and applies the ViewPort singleton's scale type and rotation. Attaching to a window
 * registers the ActivityMonitor singleton's lifecycle callbacks on the host Activity's
 * Application, and detaching unregisters them. release() frees the EGL renderer and removes the
 * handler from the session's observers.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.debug.DebugViewManager;
import com.tencent.tcr.sdk.plugin.manager.ActivityMonitor;
import com.tencent.tcr.sdk.plugin.webrtc.CallMetrics;
import com.tencent.tcr.sdk.plugin.webrtc.SurfaceEglReleaseRunnable;
import com.tencent.tcr.sdk.plugin.webrtc.SurfaceEglRenderer;
import com.tencent.tcr.sdk.plugin.webrtc.SurfaceRenderView;
import com.tencent.tcr.sdk.plugin.webrtc.TextureEglReleaseRunnable;
import com.tencent.tcr.sdk.plugin.webrtc.TextureEglRenderer;
import com.tencent.tcr.sdk.plugin.webrtc.TextureViewRenderer;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.twebrtc.EglRenderer;
import org.twebrtc.ThreadUtils;
import org.twebrtc.VideoSink;

/**
 * 基于WebRTC渲染视图封装
 */
@SuppressLint("ViewConstructor")
public class TcrRenderViewImpl extends TcrRenderView {

    /**
     * Receives both the child renderer's frame events and the session's state events.
     */
    public final RendererEventHandler frameHandler;

    public TcrRenderViewImpl(@NonNull Context context, TcrRenderViewType tcrRenderViewType, @NonNull TcrSession session) {
        super(context, tcrRenderViewType, session);

        // The session must be a TcrSessionImpl; any other TcrSession implementation fails this
        // cast.
        TcrSessionImpl sessionImpl = (TcrSessionImpl) session;
        // 增加渲染帧回调
        frameHandler = new RendererEventHandler(this, sessionImpl);
        // mRenderView is cast to the class that createRenderView returns for the same type.
        if (this.mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            SurfaceRenderView surfaceRenderView = (SurfaceRenderView) mRenderView;
            surfaceRenderView.init(sessionImpl.getEglBaseContext(), frameHandler);
        } else {
            TextureViewRenderer textureRenderView = (TextureViewRenderer) mRenderView;
            textureRenderView.init(sessionImpl.getEglBaseContext(), frameHandler);
        }

        addDebugView(context);

        // The new child renderer starts with the scale type and rotation currently stored in
        // ViewPort.
        setVideoScaleType(ViewPort.getInstance().getScaleType());
        setVideoRotation(ViewPort.getInstance().getRotation());
    }

    /**
     * Each call adds a new panel as a child and makes it the one that setVideoRotation and
     * setDisplayDebugView reach.
     */
    public final void addDebugView(Context context) {
        DebugViewManager.DebugPanel debugPanel = new DebugViewManager.DebugPanel(context, null, 0);
        addView(debugPanel);
        // Only the most recent panel is reachable through the static DebugViewManager.instance. Being weak, it
        // does not keep the view alive. The panel stays GONE unless the property
        // log.tag.tcr.enable-debug-view is "true", ignoring case; an unset property counts as off.
        DebugViewManager.instance = new WeakReference<>(debugPanel);

        // 属性中设置debug开启时显示调试视图，否则隐藏
        debugPanel.setVisibility(!"true"
                .equalsIgnoreCase(PropertyUtils.get("log.tag.tcr.enable-debug-view", "")) ? View.GONE : View.VISIBLE);
    }

    @Override
    public View createRenderView(TcrRenderViewType type) {
        // SURFACE gives a SurfaceRenderView and any other type a TextureViewRenderer, matching the
        // casts used throughout this class.
        if (type == TcrRenderViewType.SURFACE) {
            return new SurfaceRenderView(getContext());
        } else {
            return new TextureViewRenderer(getContext());
        }
    }

    public Observer getObserver() {
        return this.mObserver;
    }

    // 视频数据源
    public VideoSink getVideoSink() {
        // Both child classes are VideoSinks; ReconnectChecker hands this sink to each new peer
        // connection.
        VideoSink videoSink;
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            videoSink = (SurfaceRenderView) mRenderView;
        } else {
            videoSink = (TextureViewRenderer) mRenderView;
        }
        return videoSink;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Context context = getContext();
        // 取父类Activity
        Activity activity = null;
        // The view's context may wrap the Activity; e.g. a ContextThemeWrapper whose base is the
        // Activity yields it after one step. The loop ends at the first context that is not a
        // ContextWrapper, leaving activity null if none was an Activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                activity = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (null != activity) {
            ActivityMonitor activityMonitor = ActivityMonitor.MonitorHolder.INSTANCE;
            // A weak reference, so the monitor does not keep the Activity alive.
            activityMonitor.monitoredActivity = new WeakReference<>(activity);
            Application application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(activityMonitor.lifecycleCallbacks);
            activityMonitor.application = application;
            // Set on attach; ReconnectChecker requires foreground before it reconnects.
            activityMonitor.foreground = true;
        } else {
            LogUtils.error("TcrRenderView", "onAttachedToWindow() but activity=null");
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This uses the Application saved at attach; if no Activity was found it is null and
        // unregistering is skipped. The foreground flag is left unchanged.
        ActivityMonitor activityMonitor = ActivityMonitor.MonitorHolder.INSTANCE;
        Application application = activityMonitor.application;
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(activityMonitor.lifecycleCallbacks);
        }
        activityMonitor.monitoredActivity = null;
        activityMonitor.application = null;
    }

    @Override
    public void setVideoRotation(TcrRenderView.VideoRotation rotation) {
        LogUtils.info("TcrRenderView", "setVideoRotation " + rotation);
        ViewPort viewPort = ViewPort.getInstance();
        // ViewPort is recomputed only when the rotation changes, but the debug panel and child
        // renderer are updated on every call.
        if (viewPort.rotation != rotation) {
            viewPort.rotation = rotation;
            LogUtils.debug("ViewPort",
                    String.format(Locale.ENGLISH, "setVideoRotation[%d]", rotation.getValue()));
            viewPort.updateViewPort();
        }
        String txt = rotation.toString();
        DebugViewManager.DebugPanel debugPanel;
        // instance is null before any addDebugView, and get() returns null once the panel has been
        // collected.
        if (DebugViewManager.instance == null) {
            debugPanel = null;
        } else {
            debugPanel = DebugViewManager.instance.get();
        }
        if (debugPanel != null) {
            debugPanel.generalInfo.addLine("Rotation", txt, false, true);
        }
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceRenderView) mRenderView).setVideoRotation(rotation.getValue());
        } else {
            ((TextureViewRenderer) mRenderView).setVideoRotation(rotation.getValue());
        }
    }

    @Override
    public void setVideoScaleType(@NonNull TcrRenderView.ScaleType type) {
        LogUtils.debug("TcrRenderView", "setScalingType:" + type);
        ViewPort viewPort = ViewPort.getInstance();
        // As with rotation, ViewPort is recomputed only on change, but the child renderer is set
        // on every call.
        if (viewPort.scaleType != type) {
            viewPort.scaleType = type;
            LogUtils.debug("ViewPort", String.format(Locale.ENGLISH, "setVideoScaleType[%s]", type));
            viewPort.updateViewPort();
        }
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            // Each SDK scale type maps to the EglRenderer type of the same name. Any other type is
            // logged and leaves the child's scaling unchanged.
            switch (type) {
                case SCALE_ASPECT_FILL:
                    ((SurfaceRenderView) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                    break;
                case SCALE_ASPECT_FIT:
                    ((SurfaceRenderView) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                    break;
                case SCALE_ASPECT_CROP:
                    ((SurfaceRenderView) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_CROP);
                    break;
                default:
                    LogUtils.warn("TcrRenderView", "cannot set:" + type);
                    break;
            }
        } else {
            switch (type) {
                case SCALE_ASPECT_FILL:
                    ((TextureViewRenderer) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                    break;
                case SCALE_ASPECT_FIT:
                    ((TextureViewRenderer) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                    break;
                case SCALE_ASPECT_CROP:
                    ((TextureViewRenderer) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_CROP);
                    break;
                default:
                    LogUtils.warn("TcrRenderView", "cannot set:" + type);
                    break;
            }
        }
    }

    @Override
    public void setDisplayDebugView(boolean enable) {
        LogUtils.debug("DebugViewManager", "enableDebugView:" + enable);
        DebugViewManager.DebugPanel debugPanel;
        if (DebugViewManager.instance == null) {
            debugPanel = null;
        } else {
            debugPanel = DebugViewManager.instance.get();
        }
        if (null == debugPanel) {
            return;
        }
        // Hidden as INVISIBLE only when enable is false and the property is not "true". For
        // example, enable=false with the property "TRUE" still shows the panel.
        debugPanel.setVisibility(!enable
                && !"true".equalsIgnoreCase(PropertyUtils.get("log.tag.tcr.enable-debug-view", ""))
                ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void release() {
        LogUtils.debug("TcrRenderView", "release " + this);
        // The EGL renderer is released first; then the handler leaves the session's observers,
        // under that list's monitor.
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            SurfaceRenderView surfaceRenderView = (SurfaceRenderView) mRenderView;
            surfaceRenderView.eglRenderer.release();
        } else {
            TextureViewRenderer textureViewRenderer = (TextureViewRenderer) mRenderView;
            textureViewRenderer.eglRenderer.release();
        }
        TcrSessionImpl session = frameHandler.session;
        synchronized (session.observers) {
            session.observers.removeElement(frameHandler);
        }
    }

    @Override
    public void setEnableSuperResolution(boolean enableSuperResolution) {
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            SurfaceRenderView surfaceRenderView = (SurfaceRenderView) mRenderView;
            SurfaceEglRenderer surfaceEglRenderer = surfaceRenderView.eglRenderer;

            // With no EGL surface yet, only the flag is stored and setSuperResolution is not
            // called.
            if (surfaceEglRenderer.eglSurface == null) {
                surfaceEglRenderer.superResolutionEnabled = enableSuperResolution;
            } else {
                // If the setting changes on a live surface, the surface is released and this
                // thread blocks on the latch given to the release runnable, through interrupts.
                // The same value skips the release.
                if (surfaceEglRenderer.superResolutionEnabled != enableSuperResolution) {
                    // 更换surface
                    final CountDownLatch latch = new CountDownLatch(1);
                    surfaceEglRenderer.releaseEglSurface(new SurfaceEglReleaseRunnable(surfaceEglRenderer, latch));
                    ThreadUtils.awaitUninterruptibly(latch);
                }
                surfaceEglRenderer.setSuperResolution(enableSuperResolution);
            }
        } else {
            TextureViewRenderer textureViewRenderer = (TextureViewRenderer) mRenderView;
            TextureEglRenderer textureEglRenderer = textureViewRenderer.eglRenderer;

            if (textureEglRenderer.eglSurface == null) {
                textureEglRenderer.superResolutionEnabled = enableSuperResolution;
            } else {
                if (textureEglRenderer.superResolutionEnabled != enableSuperResolution) {
                    // 更换surface
                    final CountDownLatch latch = new CountDownLatch(1);
                    textureEglRenderer.releaseEglSurface(new TextureEglReleaseRunnable(textureEglRenderer, latch));
                    ThreadUtils.awaitUninterruptibly(latch);
                }
                textureEglRenderer.setSuperResolution(enableSuperResolution);
            }
        }
        // Recorded in call stats whatever the renderer type or surface state.
        CallMetrics.Holder.INSTANCE.stats.superResolution = enableSuperResolution;
    }
}
