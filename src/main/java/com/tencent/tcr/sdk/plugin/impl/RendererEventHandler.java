/*
 * Links a render view's frame events to its session's state. TcrRenderViewImpl creates it, and it
 * registers itself as a session observer. On STATE_CONNECTED it resets the renderer's EGL state
 * and arms a first-frame timeout that stops the session with FIRST_FRAME_TIMEOUT. STATE_CLOSED and
 * STATE_RECONNECTING disarm that timeout. A rendered frame disarms it too and is forwarded to the
 * view's observer. The handler's first frame records time-to-first-frame once per FirstFrameTimer
 * and enables the stats window. Resolution changes become VIDEO_STREAM_CONFIG_CHANGED events and a
 * viewport recompute.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.component.utils.HandlerUtils;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.data.VideoStreamConfig;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.ViewPortSizeTask;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.manager.ExitReasonTracker;
import com.tencent.tcr.sdk.plugin.manager.StatsWindow;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;
import com.tencent.tcr.sdk.plugin.webrtc.CallMetrics;
import com.tencent.tcr.sdk.plugin.webrtc.SurfaceRenderView;
import com.tencent.tcr.sdk.plugin.webrtc.TextureViewRenderer;

import org.twebrtc.RendererCommon;

/**
 * 渲染事件回调
 */
public class RendererEventHandler implements RendererCommon.RendererEvents, TcrSession.Observer {

    public final TcrRenderViewImpl renderView;
    public final TcrSessionImpl session;
    /**
     * Read once at construction and reused as the first-frame deadline for every connect.
     */
    public final long timeoutMillis;

    public RendererEventHandler(TcrRenderViewImpl renderView, TcrSessionImpl session) {
        this.renderView = renderView;
        this.session = session;
        timeoutMillis = session.getConnectTimeout();
        // 监听连接状态变化
        session.addObserver(this);
    }

    /**
     * session 状态监听
     */
    @Override
    public void onEvent(TcrSession.Event event, Object data) {
        switch (event) {
            case STATE_CONNECTED:
                LogUtils.info("RendererEventHandler", "onEvent() event=" + event + " postDelayed");
                // The view is looked up through the session and cast by its type: SURFACE holds a
                // SurfaceRenderView, any other type a TextureViewRenderer.
                TcrRenderView tcrRenderView = session.getRenderView();
                if (null != tcrRenderView) {
                    TcrRenderViewImpl renderViewImpl = (TcrRenderViewImpl) tcrRenderView;
                    if (renderViewImpl.mTcrRenderViewType == TcrRenderView.TcrRenderViewType.SURFACE) {
                        SurfaceRenderView surfaceRenderView = (SurfaceRenderView) renderViewImpl.mRenderView;
                        surfaceRenderView.eglRenderer.resetState();
                    } else {
                        TextureViewRenderer textureRenderView = (TextureViewRenderer) renderViewImpl.mRenderView;
                        textureRenderView.eglRenderer.resetState();
                    }
                }
                // Each STATE_CONNECTED arms the timeout again, e.g. after a reconnect, whose
                // STATE_RECONNECTING event removed the earlier one.
                HandlerUtils.postDelayed(firstFrameTimeoutTask, timeoutMillis);
                break;
            case STATE_CLOSED:
            case STATE_RECONNECTING:
                LogUtils.info("RendererEventHandler", "onEvent() event=" + event + " removeCallbacks");
                HandlerUtils.removeCallbacks(firstFrameTimeoutTask);
                break;
            default:
                break;
            // 忽略其他事件
        }
    }

    /**
     * True until this handler's first onFirstFrameRendered; later frames skip the timing and
     * stats-window steps.
     */
    public boolean awaitingFirstFrame = true;

    /**
     * Runs after timeoutMillis unless a frame, STATE_CLOSED or STATE_RECONNECTING removes it
     * first. For example, with 10000 ms and no frame, doStop runs 10 s after STATE_CONNECTED.
     */
    public final Runnable firstFrameTimeoutTask = new Runnable() {
        @Override
        public void run() {
            TcrReporter.Holder.INSTANCE.reportLog("First frame timeout");
            // The exit reason is set before doStop is called.
            ExitReasonTracker.StateHolder.INSTANCE.exitReason = ExitReasonTracker.ExitReason.FIRST_FRAME_TIMEOUT;
            session.doStop("onFirstFrameTimeout=" + timeoutMillis);
        }
    };

    /**
     * 首帧回调
     */
    @Override
    public void onFirstFrameRendered() {
        LogUtils.info("RendererEventHandler", "onFirstFrameRendered() removeCallbacks");
        // Removed on every frame callback, so any frame before the deadline cancels the pending
        // stop.
        HandlerUtils.removeCallbacks(firstFrameTimeoutTask);
        TcrRenderView.Observer tcrRenderViewObserver = renderView.getObserver();
        if (null != tcrRenderViewObserver) {
            tcrRenderViewObserver.onFirstFrameRendered();
        }

        if (awaitingFirstFrame) {
            FirstFrameTimer firstFrameTimer = FirstFrameTimer.Holder.INSTANCE;
            // FirstFrameTimer is a shared singleton, so the cost is recorded once for its
            // startTime, not per handler. For example, startTime 1000 and now 1850 give
            // firstRenderMs 850.
            if (firstFrameTimer.firstFrameRendered) {
                LogUtils.debug("TimeCost", "onFirstFrameRendered() mFirstFrameRendered=true");
            } else {
                long cost = System.currentTimeMillis() - firstFrameTimer.startTime;
                LogUtils.info("TimeCost", "First Frame rendered: " + cost);
                CallMetrics.Holder.INSTANCE.stats.firstRenderMs = cost;
                TcrReporter.Holder.INSTANCE.addEventRecord("first_frame", cost);
                firstFrameTimer.firstFrameRendered = true;
            }
            StatsWindow statsWindow = StatsWindow.Holder.INSTANCE;
            // Both flags change under the StatsWindow monitor, so code synchronized on it sees
            // them together.
            synchronized (statsWindow) {
                statsWindow.enabled = true;
                statsWindow.paused = false;
            }
        }
        awaitingFirstFrame = false;
    }

    @Override
    public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
        // The work is posted rather than run in this callback. The viewport task is posted again
        // from inside, so it runs after the event has gone to the observers.
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.info("TcrSessionImpl",
                        "videoWidth = " + videoWidth + ", videoHeight = " + videoHeight + ",rotation=" + rotation);
                VideoStreamConfig config = new VideoStreamConfig(videoWidth, videoHeight);
                session.notifyEvent(TcrSession.Event.VIDEO_STREAM_CONFIG_CHANGED, config);

                //当收到视频分辨率改变时，需要重新计算ViewPort
                ViewPort viewPort = ViewPort.getInstance();
                HandlerUtils.post(new ViewPortSizeTask(viewPort, videoWidth, videoHeight));
            }
        });
    }

    /**
     * Frozen-state and stats callbacks are ignored.
     */
    @Override
    public void onFrozenUpdated(boolean frozen) {
    }

    @Override
    public void onStats(int width, int height, float fps, long startTime, long renderTime) {
    }
}
