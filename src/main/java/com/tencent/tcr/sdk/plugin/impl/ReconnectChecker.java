/*
 * Drives one reconnect attempt for a session waiting in PENDING_RECONNECT. It proceeds only if the
 * app is in the foreground and the network is available, and then moves the session to
 * RECONNECTING under stopLock. It then stops the old peer connection, resets call metrics and
 * builds a new connection. The new connection is wired into the session's DataChannelMgr, which
 * recreates its channels and every custom channel kept by port. The render view's sink is then
 * reattached. The error listeners in this package move RECONNECTING back to PENDING_RECONNECT, so
 * a later run retries.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.NetworkUtils;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.AppContextHolder;
import com.tencent.tcr.sdk.plugin.manager.ActivityMonitor;
import com.tencent.tcr.sdk.plugin.webrtc.CallMetrics;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;
import com.tencent.tcr.sdk.plugin.webrtc.StopTask;

import org.twebrtc.VideoSink;

/**
 * 开始准备重连
 */
public class ReconnectChecker implements Runnable {

    public final TcrSessionImpl session;

    public ReconnectChecker(TcrSessionImpl session) {
        this.session = session;
    }

    @Override
    public void run() {
        // 状态切换可能遇到并发问题，加锁
        if (session.state != TcrSessionImpl.State.PENDING_RECONNECT) {
            // This is an unlocked early exit. The state is read again under stopLock below before
            // it is changed.
            return;
        }
        // Queried outside stopLock, so the lock covers only the state check and switch.
        boolean netAvailable = NetworkUtils.isNetworkAvailable(AppContextHolder.context);

        boolean condition = false;
        synchronized (session.stopLock) {
            // If a stop or other change moved the state after the first test, condition stays
            // false and run returns.
            if (session.state == TcrSessionImpl.State.PENDING_RECONNECT) {
                condition = ActivityMonitor.MonitorHolder.INSTANCE.foreground && netAvailable;
            }
            if (!condition) {
                LogUtils.debug("TcrSessionImpl", "checkReconnect() !condition");
                return;
            }

            // After this switch, a second run of this checker fails both state tests and exits.
            session.state = TcrSessionImpl.State.RECONNECTING;
        }
        LogUtils.info("TcrSessionImpl", "checkReconnect() mState=PENDING_RECONNECT change to RECONNECTING");

        // 先从头到尾清除上下文
        PeerConnectionClient oldPeerConnection = session.peerConnection;
        // The old connection is stopped on the shared executor, so this method does not wait for
        // its teardown.
        PeerConnectionClient.executor.execute(new StopTask(oldPeerConnection));
        CallMetrics.Holder.INSTANCE.reset();
        session.peerConnection = session.createPeerConnection(session);
        DataChannelMgr messageSender = session.messageSender;
        // The sender must point at the new connection first, because initChannels and
        // createDataChannel go through messageSender.webRtcSession.
        messageSender.webRtcSession = session.peerConnection;
        messageSender.initChannels();
        // as start() gives a TcrJ session its publisher channel
        if (session.isTcrJ) {
            messageSender.createChannel(DataChannelMgr.CG_PUBLISHER);
        }
        // Each custom channel in channelsByPort is recreated on the new connection with its label
        // and the same object as observer.
        for (CustomDataChannelImpl channel : messageSender.channelsByPort.values()) {
            LogUtils.info("DataChannelMgr", "createCustomDataChannels() port=" + channel.port);
            messageSender.webRtcSession.createDataChannel(channel.label, channel);
        }

        TcrRenderView tcrRenderView = session.getRenderView();
        // Without a render view, the new connection gets no remote video sink here.
        if (null != tcrRenderView) {
            TcrRenderViewImpl renderViewImpl = (TcrRenderViewImpl) tcrRenderView;
            VideoSink renderer = renderViewImpl.getVideoSink();
            session.peerConnection.setRemoteVideoSink(renderer);
        }
    }
}
