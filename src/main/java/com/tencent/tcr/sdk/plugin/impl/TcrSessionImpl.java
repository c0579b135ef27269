/*
 * Runs one cloud-streaming session on the client. It builds the WebRTC peer connection and the
 * data-channel manager, and start() applies the server session. Local input and settings become
 * JSON or binary messages, and messages pushed by the server are routed by channel label and type
 * into observer events. Every outgoing input or setting needs the state to be CONNECTED and all
 * data channels open; otherwise it is dropped with a warning. A stats callback from CallMetrics
 * drives low-frame-rate detection, perf records, CLIENT_STATS events and, for non-TcrJ sessions,
 * heartbeats. doStop() moves the state to CLOSED once and resets the shared static holder
 * instances that start() primes.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.util.Range;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tencent.component.utils.Logger;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.component.utils.ThreadUtils;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.Gamepad;
import com.tencent.tcr.sdk.api.Keyboard;
import com.tencent.tcr.sdk.api.Mouse;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.TouchScreen;
import com.tencent.tcr.sdk.api.data.CursorImageInfo;
import com.tencent.tcr.sdk.api.data.CursorState;
import com.tencent.tcr.sdk.api.data.MultiUser;
import com.tencent.tcr.sdk.api.data.MultiUserSeatInfo;
import com.tencent.tcr.sdk.api.data.RemoteDesktopInfo;
import com.tencent.tcr.sdk.api.data.RoleApplyInfo;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.api.data.StatsInfo;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.TaskExecutor;
import com.tencent.tcr.sdk.hide.TcrSessionInternal;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.bean.AckGuestApplyResp;
import com.tencent.tcr.sdk.plugin.bean.AckMicStatus;
import com.tencent.tcr.sdk.plugin.bean.AckSyncSeatInfoResp;
import com.tencent.tcr.sdk.plugin.bean.ApplySeatChangeAck;
import com.tencent.tcr.sdk.plugin.bean.AutoLoginResp;
import com.tencent.tcr.sdk.plugin.bean.ClientMediaAck;
import com.tencent.tcr.sdk.plugin.bean.CursorAck;
import com.tencent.tcr.sdk.plugin.bean.CursorData;
import com.tencent.tcr.sdk.plugin.bean.CursorStateResponse;
import com.tencent.tcr.sdk.plugin.bean.DesktopRes;
import com.tencent.tcr.sdk.plugin.bean.DisconnectResponse;
import com.tencent.tcr.sdk.plugin.bean.EventBase;
import com.tencent.tcr.sdk.plugin.bean.GamePadAxis;
import com.tencent.tcr.sdk.plugin.bean.GamePadEvent;
import com.tencent.tcr.sdk.plugin.bean.GamePadTrigger;
import com.tencent.tcr.sdk.plugin.bean.HeartBeatRequest;
import com.tencent.tcr.sdk.plugin.bean.HeartBeatResponse;
import com.tencent.tcr.sdk.plugin.bean.KeyBoardEvent;
import com.tencent.tcr.sdk.plugin.bean.KmRemoteDeviceEnv;
import com.tencent.tcr.sdk.plugin.bean.MetricSigKey;
import com.tencent.tcr.sdk.plugin.bean.MicStatusResp;
import com.tencent.tcr.sdk.plugin.bean.MouseDeltaMove;
import com.tencent.tcr.sdk.plugin.bean.MouseKey;
import com.tencent.tcr.sdk.plugin.bean.MouseMove;
import com.tencent.tcr.sdk.plugin.bean.MouseScroll;
import com.tencent.tcr.sdk.plugin.bean.PasteTextConfig;
import com.tencent.tcr.sdk.plugin.bean.RttDetection;
import com.tencent.tcr.sdk.plugin.bean.SeatChangeAck;
import com.tencent.tcr.sdk.plugin.bean.SeatChangeResp;
import com.tencent.tcr.sdk.plugin.bean.ServerMediaAck;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.bean.StreamProfileConfig;
import com.tencent.tcr.sdk.plugin.bean.SvEvent;
import com.tencent.tcr.sdk.plugin.bean.SwitchIme;
import com.tencent.tcr.sdk.plugin.bean.TouchEvent;
import com.tencent.tcr.sdk.plugin.bean.VideoProfile;
import com.tencent.tcr.sdk.plugin.bean.VideoTransConfig;
import com.tencent.tcr.sdk.plugin.constant.PlaybackStats;
import com.tencent.tcr.sdk.plugin.constant.Platform;
import com.tencent.tcr.sdk.plugin.debug.DebugViewManager;
import com.tencent.tcr.sdk.plugin.debug.DebugViewUpdater;
import com.tencent.tcr.sdk.plugin.manager.ExitReasonTracker;
import com.tencent.tcr.sdk.plugin.manager.PrefsStore;
import com.tencent.tcr.sdk.plugin.manager.ReportFlushJob;
import com.tencent.tcr.sdk.plugin.manager.ReportFlushTask;
import com.tencent.tcr.sdk.plugin.manager.StatsWindow;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;
import com.tencent.tcr.sdk.plugin.utils.JsonUtils;
import com.tencent.tcr.sdk.plugin.utils.SdpUtils;
import com.tencent.tcr.sdk.plugin.utils.CollectionUtil;
import com.tencent.tcr.sdk.plugin.webrtc.CallMetrics;
import com.tencent.tcr.sdk.plugin.webrtc.EnableRemoteAudioTask;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;
import com.tencent.tcr.sdk.plugin.webrtc.SendingProfileApplier;
import com.tencent.tcr.sdk.plugin.webrtc.SetLocalAudioEnabledTask;
import com.tencent.tcr.sdk.plugin.webrtc.SetLocalVideoEnabledTask;
import com.tencent.tcr.sdk.plugin.webrtc.SetRemoteAudioVolumeTask;
import com.tencent.tcr.sdk.plugin.webrtc.StatsDispatchTask;
import com.tencent.tcr.sdk.plugin.webrtc.StopTask;
import com.tencent.tcr.sdk.plugin.webrtc.VideoSinkAdapter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.twebrtc.EglBase;
import org.twebrtc.EglBase14;
import org.twebrtc.SessionDescription;
import org.twebrtc.VideoSink;

public class TcrSessionImpl implements PeerConnectionClient.PeerConnectionEvents,
        TcrSessionInternal, Gamepad, Mouse, Keyboard, TouchScreen {

    /**
     * Clamp range for the remote playback volume used by setRemoteAudioPlayProfile; for example
     * 12.5 becomes 10.0 and -1 becomes 0.0.
     */
    public static final Range<Float> volumeRange = new Range<>(0.0f, 10.0f);
    /**
     * Parsed server session, assigned by start() before the remote description is applied; the
     * seat-sync handler reads its userID and the stats callback hands it to the debug panel
     * updater.
     */
    public ServerSession session;
    /**
     * Copied from the server session at the end of start(). While it is false, the TcrJ-only
     * branches are skipped and the gamepad, keyboard, mouse and touch getters return this session.
     */
    public boolean isTcrJ;
    @NonNull
    public PeerConnectionClient peerConnection;
    public final TcrSessionConfig config;
    public final String libraryPath;
    /**
     * Decoded cursor bitmaps keyed by the server's image key. onReceiveCdMsg fills the cache so
     * later cursor messages can carry only the key, and doStop clears it.
     */
    public final Map<String, Bitmap> cursorImageCache = new ConcurrentHashMap<>();
    public final EglBase eglBase;
    /**
     * Event receivers. Every access is synchronized on the vector itself, so notifyEvent can copy
     * a consistent snapshot.
     */
    public final Vector<TcrSession.Observer> observers;
    @NonNull
    public final DataChannelMgr messageSender;
    /**
     * Last token seen in a heartbeat response; volatile so a write from the heartbeat handler is
     * visible to other threads.
     */
    public volatile String token;
    /**
     * Held weakly so the session does not keep the view alive; getRenderView returns null once the
     * view has been collected.
     */
    public WeakReference<TcrRenderView> renderView;
    public boolean localAudioEnabled;
    public boolean localVideoEnabled;
    public VideoProfile videoProfile = null;
    public KmRemoteDeviceEnv remoteDeviceEnv;
    /**
     * Last volume requested per user ID. The all-streams volume from setRemoteAudioPlayProfile is
     * stored under a null key, which HashMap accepts.
     */
    public final Map<String, Float> remoteAudioVolumes = new HashMap<>();
    /**
     * Pending reconnect check; doStop cancels it and clears the field.
     */
    public ScheduledFuture<?> reconnectFuture;
    /**
     * Receives each PlaybackStats update that CallMetrics publishes. It is registered as the
     * constructor's last step and deleted from the observers in doStop.
     */
    public final java.util.Observer statsObserver = new java.util.Observer() {
        @Override
        public void update(Observable o, Object arg) {
            PlaybackStats playbackStats = (PlaybackStats) arg;
            // low fps detection, checked at most once per second
            StatsWindow statsWindow = StatsWindow.Holder.INSTANCE;
            long fps = playbackStats.getRenderFps();
            synchronized (statsWindow) {
                // With no registered entry the whole detection block is skipped, including the
                // zero-fps warning below.
                if (statsWindow.entries.size() != 0) {
                    statsWindow.currentFps = fps;
                    // A lastCheckTime of 0 means no check has run yet. After that, a check runs
                    // only once at least 1000 ms have passed, so lowFpsSeconds counts checks
                    // rather than updates.
                    if (statsWindow.lastCheckTime == 0L
                            || System.currentTimeMillis() - statsWindow.lastCheckTime >= 1000L) {
                        statsWindow.lastCheckTime = System.currentTimeMillis();
                        for (int i = 0; i < statsWindow.entries.size(); i++) {
                            StatsWindow.Entry entry = statsWindow.entries.get(i);
                            synchronized (statsWindow) {
                                // While the window is disabled or paused (pauseStreaming sets
                                // paused), the counters are neither advanced nor reset.
                                if (statsWindow.enabled && !statsWindow.paused) {
                                    long currentFps = statsWindow.currentFps;
                                    // A reading from 0 up to the threshold counts as a low second.
                                    // With threshold 15 and duration 3, readings of 10, 12 and 14
                                    // on three checks fire the listener on the third and reset the
                                    // count. A reading of 20, or a negative one, resets it to 0.
                                    if (currentFps >= 0L && currentFps <= entry.fpsThreshold) {
                                        if (++entry.lowFpsSeconds >= entry.durationSeconds) {
                                            Logger.info("LowFpsDetector",
                                                    "low frame rate in " + entry.lowFpsSeconds + " seconds");
                                            entry.listener.onEvent();
                                            Logger.debug("LowFpsDetector",
                                                    "\u8fde\u7eed" + entry.durationSeconds + "s\u5e27\u7387\u4f4e\u4e8e"
                                                            + entry.fpsThreshold);
                                            entry.lowFpsSeconds = 0;
                                        }
                                    } else {
                                        entry.lowFpsSeconds = 0;
                                    }
                                }
                            }
                        }
                        if (statsWindow.currentFps == 0L) {
                            Logger.warn("LowFpsDetector", "fps is zero");
                        }
                    }
                }
            }
            // Every update is also queued as a perf record and sent to observers as CLIENT_STATS;
            // the sixth StatsInfo argument is passed as 0.
            TcrReporter.Holder.INSTANCE.addPerfRecord(playbackStats, null);
            notifyEvent(TcrSession.Event.CLIENT_STATS,
                    new StatsInfo(playbackStats.cpu, playbackStats.gpu, playbackStats.getRenderFps(),
                            playbackStats.rawRtt, playbackStats.videoBitrateReceived, 0, playbackStats.decodeMs,
                            playbackStats.renderDelayMs, playbackStats.jitterBufferMs, playbackStats.videoPacketsLost));
            //屏蔽tcrJ心跳上报
            if (!isTcrJ) {
                // The heartbeat copies the current stats into string fields and sends them on the
                // hb channel as JSON.
                HeartBeatRequest hbData = new HeartBeatRequest();
                hbData.timestamp = System.currentTimeMillis();
                hbData.fps = String.valueOf(playbackStats.getRenderFps());
                hbData.rtt = playbackStats.rtt;
                hbData.delay = String.valueOf(playbackStats.currentDelayMs);
                hbData.cpu = playbackStats.cpu;
                hbData.connectTime = playbackStats.connectTimeMs;
                // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale;
                // for example a bitrate of 1234 is sent as "1234.00".
                hbData.bitrate = String.format(Locale.ENGLISH, "%.2f", playbackStats.videoBitrateReceived * 1.0);
                hbData.packetLost = String.valueOf(playbackStats.videoPacketsLost);
                hbData.packetReceived = String.valueOf(playbackStats.videoPacketsReceived);
                hbData.nack = String.valueOf(playbackStats.nackCount);
                hbData.gpu = playbackStats.gpu;
                hbData.inputDelay = playbackStats.inputDelay;
                hbData.rttDetect = new RttDetection();
                messageSender.send("hb", JsonUtils.gson.toJson(hbData));
            }
            // The field is read once into a local, so the runnable posted below carries one fixed
            // session reference.
            ServerSession session = TcrSessionImpl.this.session;
            DebugViewManager.DebugPanel debugView = null;
            if (DebugViewManager.instance != null) {
                debugView = DebugViewManager.instance.get();
            }
            if (debugView != null) {
                // The panel update is posted to the main thread; nothing is posted when no debug
                // panel is registered.
                ThreadUtils.runOnMainThread(new DebugViewUpdater(debugView, playbackStats, session));
            }
        }
    };
    /**
     * Guards the CLOSED transition in doStop, so concurrent callers end the session only once.
     */
    public final byte[] stopLock = new byte[0];
    /**
     * Within this class only doStop assigns a new value, CLOSED. start() requires INITED, and
     * input needs CONNECTED.
     */
    public State state = State.INIT;
    /**
     * Set from the channel manager's all-open callback. Together with state == CONNECTED it gates
     * every outgoing input and request.
     */
    public volatile boolean dataChannelOpen = false;
    /**
     * Last valid desktop geometry from a km message; volatile because the message handler writes
     * it and getRemoteDesktopInfo reads it.
     */
    public volatile RemoteDesktopInfo remoteDesktopInfo;
    /**
     * Compared with SystemClock.elapsedRealtime() by the idle detector. While it stays 0, the
     * difference equals the device uptime, so the 5000 ms just-connected grace is effectively
     * skipped.
     */
    public long connectedAt = 0L;

    /**
     * Order matters here. The EGL base must exist before createPeerConnection hands it to the
     * builder, and peerConnection must exist before the DataChannelMgr is built on it. The config
     * observer is added first, so it sees every later event.
     */
    public TcrSessionImpl(@NonNull TcrSessionConfig config, String libraryPath) {
        this.eglBase = EglBase.create(null, EglBase.CONFIG_RGBA);
        this.observers = new Vector<>();
        Logger.debug("TcrSessionImpl", "TcrSessionConfig:" + config);
        this.config = config;
        this.libraryPath = libraryPath;
        addObserver(config.observer);

        // Adds a low-fps entry to the shared StatsWindow only when both thresholds are set; see
        // initLowFpsDetector.
        initLowFpsDetector(config);
        // notify idle event if needed
        final long idleThreshold = Math.max(config.idleThreshold, 5000L);
        DelayRunnable.Holder.INSTANCE.schedule(new Runnable() {
            @Override
            public void run() {
                // Idle is reported only while connected with all channels open, and not within
                // 5000 ms after connectedAt, so a session that has just connected is not reported
                // as idle.
                if (isConnectedAndChannelOpen()) {
                    if (SystemClock.elapsedRealtime() - connectedAt < 5000L) {
                        Logger.verbose("TcrSessionImpl", "IDleDetector !notifyEvent for just connected");
                    } else {
                        Logger.verbose("TcrSessionImpl", "IDleDetector notifyEvent");
                        notifyEvent(TcrSession.Event.CLIENT_IDLE, idleThreshold);
                    }
                } else {
                    Logger.verbose("TcrSessionImpl",
                            "IDleDetector !notifyEvent. mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
                }
            }
        }, idleThreshold);
        // initialize peer connection client
        peerConnection = createPeerConnection(this);

        // Channel state changes mark the channels open or closed. Incoming messages are dispatched
        // first by channel label, then by their type field.
        DataChannelMgr.ChannelListener listener = new DataChannelMgr.ChannelListener() {
            @Override
            public void onDataChannelStateChange(boolean allOpen) {
                // The channels opening completes a connect together with the connection's own
                // CONNECTED, in either order.
                if (setDataChannelOpen(TcrSessionImpl.this, allOpen)) {
                    // The time from start() to the first all-open callback is logged once per
                    // start(), because start() clears dataChannelLogged.
                    FirstFrameTimer timer = FirstFrameTimer.Holder.INSTANCE;
                    if (!timer.dataChannelLogged) {
                        timer.dataChannelLogged = true;
                        Logger.info("TimeCost", "Data channel opened: " + (System.currentTimeMillis() - timer.startTime));
                    }
                    notifyIfConnectedAndChannelOpen();
                }
            }

            @Override
            public void onChannelMessage(@NonNull String label, @NonNull Object msg) {
                // Messages that arrive after doStop are dropped, so no event is raised once
                // STATE_CLOSED has been sent.
                if (state == State.CLOSED) {
                    Logger.warn("TcrSessionImpl", "onPushMessage() mState=CLOSED. label=" + label + " msg=" + msg);
                    return;
                }

                JsonObject data;
                switch (label) {
                    // svr messages are JSON strings that wrap a type and a data object. A missing
                    // type or data, or a parse failure, drops the message with a warning.
                    case "svr":
                        SvEvent svEvent =
                                JsonUtils.fromJson((String) msg, SvEvent.class, true);
                        if (null == svEvent || TextUtils.isEmpty(svEvent.type) || null == svEvent.data) {
                            Logger.warn("TcrSessionImpl", "onReceiveSvrMsg() SvEvent parse fail. msg=" + msg);
                            break;
                        }
                        // The data object is turned back into JSON text; handlers that forward raw
                        // text pass msgStr to observers unchanged, and the others parse it into
                        // their own bean.
                        String msgStr = svEvent.data.toString();
                        switch (svEvent.type) {
                            case "auto_login":
                                AutoLoginResp result = JsonUtils.fromJson(msgStr, AutoLoginResp.class, true);
                                if (null == result) {
                                    Logger.warn("TcrSessionImpl",
                                            "onReceiveSvrMsg() AutoLoginResp fromJson fail. data=" + msgStr);
                                    break;
                                }
                                notifyEvent(TcrSession.Event.START_AUTO_LOGIN, result.status);
                                break;
                            case "game_start_complete":
                                notifyEvent(TcrSession.Event.GAME_START_COMPLETE, msgStr);
                                break;
                            case "archive_load_status":
                                notifyEvent(TcrSession.Event.ARCHIVE_LOAD_STATUS, msgStr);
                                break;
                            case "archive_save_status":
                                notifyEvent(TcrSession.Event.ARCHIVE_SAVE_STATUS, msgStr);
                                break;
                            case "metric_sig_key":
                                MetricSigKey sigKey = JsonUtils.fromJson(msgStr, MetricSigKey.class, true);
                                if (null == sigKey) {
                                    Logger.warn("TcrSessionImpl",
                                            "onReceiveSvrMsg() MetricSigKey fromJson fail. data=" + msgStr);
                                    break;
                                }
                                Logger.debug("TcrSessionImpl", "onReceiveSvrMsg() sigKey=" + sigKey.sigKey);
                                // The signature key from the server replaces the one start() took
                                // from the server session's metricKey.
                                TcrReporter.Holder.INSTANCE.signatureKey = sigKey.sigKey;
                                break;
                            case "client_input_status_changed":
                                notifyEvent(TcrSession.Event.INPUT_STATUS_CHANGED, msgStr);
                                break;
                            case "screen_config_change":
                                ScreenConfig screenConfig = JsonUtils.fromJson(msgStr, ScreenConfig.class, true);
                                if (screenConfig == null) {
                                    Logger.warn("TcrSessionImpl",
                                            "onReceiveSvrMsg() EventScreenConfig fromJson fail. data=" + msgStr);
                                    break;
                                }
                                Logger.debug("TcrSessionImpl", "onReceiveSvrMsg() EventScreenConfig =" + msgStr);
                                // The config is logged to the reporter and then raised as
                                // SCREEN_CONFIG_CHANGE. start() raises the same event for Android
                                // sessions from the session's own screen config.
                                TcrReporter.Holder.INSTANCE.reportLog("screen config:" + msgStr);

                                notifyEvent(TcrSession.Event.SCREEN_CONFIG_CHANGE, screenConfig);
                                break;
                            case "hit_input":
                                Logger.debug("TcrSessionImpl", "onReceiveSvrMsg() HitInput =" + msgStr);
                                notifyEvent(TcrSession.Event.INPUT_STATE_CHANGE, msgStr);
                                break;
                            default:
                                Logger.debug("TcrSessionImpl", "onReceiveSvrMsg() not handle. type =" + svEvent.type);
                                break;
                        }
                        break;
                    case "cg_publisher":
                    // These labels deliver JsonObject messages that are already parsed, dispatched
                    // on their type field; a message without a type is dropped.
                    case "ack":
                        data = (JsonObject) msg;
                        JsonPrimitive jsonPrimitive = data.getAsJsonPrimitive("type");
                        if (jsonPrimitive == null) {
                            Logger.warn("TcrSessionImpl",
                                    "onReceiveAckOrCgMsg() not handle. jsonPrimitive=null. label=" + label + " data="
                                            + data);
                            break;
                        }
                        String type = jsonPrimitive.getAsString();
                        switch (type) {
                            case "sync_seats":
                                Logger.debug("TcrSessionImpl",
                                        "onReceiveAckOrCgMsg() handle. type=" + type + " data=" + data);
                                String multiUserSeatInfoStr = data.toString();
                                Logger.info("TcrSessionImpl", "onSyncSeatInfo:" + multiUserSeatInfoStr);
                                AckSyncSeatInfoResp seatInfoResp = JsonUtils.fromJson(multiUserSeatInfoStr, AckSyncSeatInfoResp.class, true);
                                if (seatInfoResp == null) {
                                    Logger.warn("TcrSessionImpl", "onSyncSeatInfo() fromJson fail.");
                                    break;
                                }
                                // Null player or viewer lists become empty lists, so
                                // MultiUserSeatInfo always receives non-null lists.
                                List<MultiUser> viewerList = new ArrayList<>();
                                if (seatInfoResp.viewers != null) {
                                    viewerList.addAll(seatInfoResp.viewers);
                                }
                                List<MultiUser> playerList = new ArrayList<>();
                                if (seatInfoResp.players != null) {
                                    playerList.addAll(seatInfoResp.players);
                                }
                                List<MultiUser> enterUserList = new ArrayList<>();
                                enterUserList.addAll(playerList);
                                enterUserList.addAll(viewerList);
                                String currentUserID = TcrSessionImpl.this.session.userID;

                                Map<String, Boolean> multiUserMap = new HashMap<>();
                                // Players are visited before viewers, so a user ID found in both
                                // lists keeps the viewer entry's value in multiUserMap.
                                for (MultiUser enterUser : enterUserList) {
                                    int micStatus = enterUser.micStatus;
                                    String userID = enterUser.userID;
                                    // Only statuses 0, 1 and 2 are applied, and mute is true only
                                    // for 2. The current user's flag goes to setLocalAudioEnabled
                                    // with publishActually false; every other user's flag joins
                                    // one batch.
                                    if (micStatus != 0 && micStatus != 1 && micStatus != 2) {
                                        Logger.warn("TcrSessionImpl", "setMicStatus() error micStatus:" + micStatus + " for multiUser:" + userID);

                                    } else {
                                        boolean mute = micStatus == 2;
                                        if (TextUtils.equals(currentUserID, userID)) {
                                            setLocalAudioEnabled(mute, false);
                                        } else {
                                            multiUserMap.put(userID, mute);
                                        }
                                    }

                                }

                                // Remote audio changes for all other users go to the
                                // peer-connection executor as a single task; no task is posted
                                // when only the current user was listed.
                                if (!multiUserMap.isEmpty()) {
                                    PeerConnectionClient.executor.execute(new EnableRemoteAudioTask(peerConnection, multiUserMap));
                                }

                                MultiUserSeatInfo multiSeatInfo = new MultiUserSeatInfo(TcrSessionImpl.this.session.userID, playerList, viewerList, seatInfoResp.maxPlayer, seatInfoResp.playerLeft);
                                notifyEvent(TcrSession.Event.MULTI_USER_SEAT_INFO, multiSeatInfo);
                                break;
                            case "submit_seat_change":
                                Logger.debug("TcrSessionImpl",
                                        "onReceiveAckOrCgMsg() handle. type=" + type + " data=" + data);
                                String submitSeatStr = data.toString();
                                Logger.debug("TcrSessionImpl", "onSubmitSeatChange:" + submitSeatStr);
                                AckGuestApplyResp ackGuestApplyResp = JsonUtils.fromJson(submitSeatStr, AckGuestApplyResp.class, true);
                                if (ackGuestApplyResp == null) {
                                    Logger.error("TcrSessionImpl", "onSubmitSeatChange() fromJson fail.");
                                    break;
                                }
                                // Any role string other than the name of MultiUser.Role.PLAYER
                                // maps to VIEWER.
                                RoleApplyInfo applyInfo = new RoleApplyInfo(ackGuestApplyResp.userID, ackGuestApplyResp.role.equals(MultiUser.Role.PLAYER.toString()) ? MultiUser.Role.PLAYER : MultiUser.Role.VIEWER, ackGuestApplyResp.seatIndex);
                                notifyEvent(TcrSession.Event.MULTI_USER_ROLE_APPLY, applyInfo);
                                break;
                            case "cursor_state":
                                // cursor_state is parsed from the JsonObject directly, and its
                                // state value is converted by CursorStateResponse.getState before
                                // being raised as CURSOR_STATE_CHANGE.
                                CursorStateResponse cursorState = JsonUtils.fromJson(data, CursorStateResponse.class);
                                if (null == cursorState) {
                                    Logger.warn("TcrSessionImpl",
                                            "onReceiveAckOrCgMsg() CursorState fromJson fail. data=" + data);
                                    break;
                                }
                                Logger.debug("TcrSessionImpl",
                                        "onReceiveAckOrCgMsg() handle. type=" + type + " data=" + data);
                                notifyEvent(TcrSession.Event.CURSOR_STATE_CHANGE,
                                        new CursorState(CursorStateResponse.getState(cursorState.state)));
                                break;
                            case "user_sdk_update":
                                ClientMediaAck clientMediaAck =
                                        JsonUtils.fromJson(data, ClientMediaAck.class);
                                if (null == clientMediaAck) {
                                    Logger.warn("TcrSessionImpl",
                                            "onReceiveAckOrCgMsg() not handle. ClientMediaAck fromJson fail. data=" + data);
                                    break;
                                }
                                Logger.debug("TcrSessionImpl",
                                        "onReceiveAckOrCgMsg() handle. data=" + data);
                                String receiveClientMediaAckStr = "receive ClientMediaAck set remote answer:" + SdpUtils.escapeNewlines(clientMediaAck.sdp);
                                Logger.debug("TcrSessionImpl[SDP]", receiveClientMediaAckStr);
                                TcrReporter.Holder.INSTANCE.reportLog(receiveClientMediaAckStr);
                                // user_sdk_update carries an SDP applied as an ANSWER, while
                                // user_update below carries one applied as an OFFER; both go
                                // straight to setRemoteDescription.
                                peerConnection.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, clientMediaAck.sdp));

                                break;
                            case "user_update":
                                ServerMediaAck serverMediaAck = JsonUtils.fromJson(data,
                                        ServerMediaAck.class);
                                if (null == serverMediaAck) {
                                    Logger.warn("TcrSessionImpl",
                                            "onReceiveAckOrCgMsg() not handle. ServerMediaAck fromJson fail. data=" + data);
                                    break;
                                }
                                Logger.debug("TcrSessionImpl",
                                        "onReceiveAckOrCgMsg() handle. data=" + data);
                                String receiveServerMediaAckStr = "receive ServerMediaAck set remote offer:" + SdpUtils.escapeNewlines(serverMediaAck.sdp);
                                Logger.debug("TcrSessionImpl[SDP]", receiveServerMediaAckStr);
                                TcrReporter.Holder.INSTANCE.reportLog(receiveServerMediaAckStr);
                                peerConnection.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, serverMediaAck.sdp));

                                break;
                            default:
                                Logger.debug("TcrSessionImpl",
                                        "onReceiveAckOrCgMsg() not handle. type=" + type + " label=" + label + " data=" + data);
                                break;
                        }
                        break;
                    case "km":
                        // km, hb and cd messages arrive as strings and go to the private handlers
                        // further down.
                        TcrSessionImpl.this.onReceiveKmMsg((String) msg);
                        break;
                    case "hb":
                        TcrSessionImpl.this.onReceiveHbMsg((String) msg);
                        break;
                    case "cd":
                        TcrSessionImpl.this.onReceiveCdMsg((String) msg);
                        break;
                    default:
                        Logger.error("TcrSessionImpl", "onPushMessage() unknown label=" + label + " msg=" + msg);
                        break;
                }
            }

        };
        // DataChannelMgr gets isTcrJ as it is now. The flag is false until start() reads it from
        // the server session; start() then adds the publisher channel for a TcrJ session, as
        // ReconnectChecker does again on a new connection.
        this.messageSender = new DataChannelMgr(peerConnection, isTcrJ, listener);
        // The stats callback is registered last, after every field it reads has been set.
        CallMetrics.getInstance().addObserver(statsObserver);
    }

    /**
     * Stores the all-open flag and returns it, so the listener runs its connect logic only when
     * every channel is open. A false value also blocks all input through
     * isConnectedAndChannelOpen.
     */
    public static boolean setDataChannelOpen(TcrSessionImpl session, boolean open) {
        session.dataChannelOpen = open;
        return open;
    }

    /**
     * Reports the TcrJ flag, which stays false until start() has applied a TcrJ session.
     */
    @Override
    public boolean isReady() {
        return isTcrJ;
    }

    @Override
    public RemoteDesktopInfo getRemoteDesktopInfo() {
        return remoteDesktopInfo;
    }


    /**
     * Builds the peer connection from the shared EGL base, the decoding preferences and the config
     * callbacks, then starts stats polling. The constructor calls this before start() writes the
     * decoding keys, so it reads the values stored before this start(). A missing preference store
     * throws IllegalStateException.
     */
    public final PeerConnectionClient createPeerConnection(PeerConnectionClient.PeerConnectionEvents event) {
        final EglBase eglBase = this.eglBase;
        final Executor executor = PeerConnectionClient.executor;

        PeerConnectionClient.ClientBuilder builder = new PeerConnectionClient.ClientBuilder(eglBase);
        PrefsStore prefsStore = PrefsStore.PrefsHolder.INSTANCE;
        SharedPreferences prefs = prefsStore.prefs;
        if (prefs == null) {
            throw new IllegalStateException("mPref=null");
        }
        // Hardware decoding stays on unless soft decoding was stored as enabled; an absent key
        // also means hardware decoding.
        builder.enableHwDecode = !prefs.getBoolean("soft_decoding_enabled", false);
        prefs = prefsStore.prefs;
        if (prefs == null) {
            throw new IllegalStateException("mPref=null");
        }
        // The thread count is -1 when the key has never been written.
        builder.softDecodingThreadNum = prefs.getInt("soft_decoding_threads_num", -1);
        builder.videoFrameBufferCallback = config.videoFrameBufferCallback;
        builder.audioSampleCallback = config.audioSampleCallback;
        builder.libraryPath = this.libraryPath;
        builder.enableLowLegacyRendering = config.enableLowLegacyRendering;
        // Stream dumping is on only when the system property equals "true", ignoring case.
        builder.enableDumpStream = "true".equalsIgnoreCase(PropertyUtils.get("log.tag.tcr.dump-stream", ""));
        builder.peerConnectionEvents = event;

        Logger.debug("PeerConnectionClient", "Build PeerConnectionClient:" + builder);

        PeerConnectionClient peerConnectionClient = new PeerConnectionClient(builder);
        this.collectStatsContinuously(peerConnectionClient);
        return peerConnectionClient;
    }

    /**
     * Starts one shared stats poll that runs every second, with the first run after one second. If
     * a poll task already exists it only warns, so the task keeps the client it was first created
     * with.
     */
    private void collectStatsContinuously(final PeerConnectionClient client) {
        CallMetrics callMetrics = CallMetrics.Holder.INSTANCE;
        if (callMetrics.fetchTask != null) {
            Logger.warn("[PerfValueCollector]", "fetching stats is already started!");
        } else {
            Logger.debug("[PerfValueCollector]", "start()");
            callMetrics.stats = new PlaybackStats();
            callMetrics.fetchTask = TaskExecutor.scheduler.scheduleAtFixedRate(
                    new StatsDispatchTask(callMetrics, client), 1L, 1L, TimeUnit.SECONDS);
        }
    }

    /**
     * Copies the observer list under its lock and calls the observers outside the lock, so an
     * observer may add or remove observers without deadlock. Events that arrive often (stats,
     * desktop info, cursor images) are kept off the debug panel.
     */
    public final void notifyEvent(TcrSession.Event event, Object info) {
        Object[] observersToNotify;
        synchronized (observers) {
            observersToNotify = observers.toArray();
        }
        // Observers are called from the most recently added to the first. Observers added while
        // this loop runs do not get this event.
        for (int i = observersToNotify.length - 1; i >= 0; i--) {
            ((TcrSession.Observer) observersToNotify[i]).onEvent(event, info);
        }
        if (TcrSession.Event.CLIENT_STATS != event && TcrSession.Event.REMOTE_DESKTOP_INFO != event && TcrSession.Event.CURSOR_IMAGE_INFO != event) {
            String desc = "onEvent:" + event;
            DebugViewManager.DebugPanel debugView;
            if (DebugViewManager.instance == null) {
                debugView = null;
            } else {
                debugView = DebugViewManager.instance.get();
            }
            if (debugView != null) {
                DebugViewManager.DebugPanel.updateLocalEvent(debugView, desc);
            }
        }
    }

    @Override
    public void removeObserver(TcrSession.Observer observer) {
        synchronized (observers) {
            observers.removeElement(observer);
        }
    }

    /**
     * Both config values must be 0 or more; -1 in either one leaves the session without low-fps
     * detection. The listener raises CLIENT_LOW_FPS only while connected with all channels open.
     * Entries live in the shared StatsWindow and are cleared by doStop.
     */
    public final void initLowFpsDetector(TcrSessionConfig config) {
        int lowFpsThresholdCount = config.lowFpsThresholdCount;
        int lowFpsThresholdDuration = config.lowFpsThresholdDuration;

        if (lowFpsThresholdCount > -1 && lowFpsThresholdDuration > -1) {
            StatsWindow statsWindow = StatsWindow.Holder.INSTANCE;
            StatsWindow.Listener listener = new StatsWindow.Listener() {
                @Override
                public void onEvent() {
                    if (!isConnectedAndChannelOpen()) {
                        Logger.debug("TcrSessionImpl",
                                "initLowFpsDetector() onEvent() mState=" + state + " mIsDataChannelOpen="
                                        + dataChannelOpen);
                    } else {
                        notifyEvent(TcrSession.Event.CLIENT_LOW_FPS, "");
                    }
                }
            };
            synchronized (statsWindow) {
                statsWindow.entries.add(new StatsWindow.Entry(lowFpsThresholdCount, lowFpsThresholdDuration, 0,
                        listener));
            }
        }
    }

    /**
     * Records the requested volume, then posts a SetRemoteAudioVolumeTask whose matcher selects
     * the stream IDs it applies to.
     */
    public final void applyRemoteAudioVolume(String userID, float volume) {
        remoteAudioVolumes.put(userID, volume);
        // For a null or empty user ID, the matcher accepts each stream ID that does not fully
        // match the pattern "anything, '|', anything, final 'A'". For example "abc" is accepted
        // and "abc|xA" is not.
        if (TextUtils.isEmpty(userID)) {
            // volume for all remote audio streams
            CollectionUtil.Matcher predicate = new CollectionUtil.Matcher() {
                @Override
                public boolean matches(Object t) {
                    String id = (String) t;
                    return !Pattern.matches(".*[|].*A", id);
                }
            };
            PeerConnectionClient.executor.execute(new SetRemoteAudioVolumeTask(peerConnection, predicate, volume));
        } else {
            // volume for a specified remote audio stream
            CollectionUtil.Matcher predicate = new CollectionUtil.Matcher() {
                @Override
                public boolean matches(Object t) {
                    String id = (String) t;
                    return TextUtils.equals(id, userID);
                }
            };
            PeerConnectionClient.executor.execute(new SetRemoteAudioVolumeTask(peerConnection, predicate, volume));
        }
    }

    /**
     * TcrJ sessions leave the flag unchanged. The flag is stored at once, and the audio change
     * runs later as a task on the peer-connection executor, which receives publishActually
     * unchanged.
     */
    public final void setLocalAudioEnabled(boolean localAudioEnabled, final boolean publishActually) {
        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "setEnableLocalAudio() is not supported.");
            return;
        }

        this.localAudioEnabled = localAudioEnabled;
        PeerConnectionClient.executor.execute(
                new SetLocalAudioEnabledTask(peerConnection, localAudioEnabled, publishActually));
    }

    /**
     * Gate for all input and requests: both the connection state and the data channels must be up.
     */
    public final boolean isConnectedAndChannelOpen() {
        return state == State.CONNECTED && dataChannelOpen;
    }

    /**
     * Raises STATE_CONNECTED from the channel-open path only when the state is already CONNECTED.
     */
    public final void notifyIfConnectedAndChannelOpen() {
        if (isConnectedAndChannelOpen()) {
            Logger.info("TcrSessionImpl", "notifyIfConnectedAndChannelOpen()");
            notifyEvent(TcrSession.Event.STATE_CONNECTED, null);
        }
    }

    /**
     * Null observers and observers already registered are ignored, so one observer is never
     * notified twice for the same event.
     */
    @Override
    public void addObserver(TcrSession.Observer observer) {
        if (observer == null) {
            return;
        }
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.addElement(observer);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public EGLContext getEGLContext() {
        // The cast expects the base context to be an EglBase14.Context; any other kind throws
        // ClassCastException.
        return eglBase != null ? ((EglBase14.Context) eglBase.getEglBaseContext()).getRawContext() : null;
    }

    /**
     * The session itself implements the input interfaces, so the input getters return this; for a
     * TcrJ session they log a warning and return null.
     */
    @Override
    public Gamepad getGamepad() {
        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "getGamePad() is not supported.");
            return null;
        }

        return this;
    }

    @Override
    public Keyboard getKeyboard() {
        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "getKeyboard() is not supported.");
            return null;
        }

        return this;
    }

    @Override
    public Mouse getMouse() {
        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "getMouse() is not supported.");
            return null;
        }

        return this;
    }

    @Override
    public TcrRenderView getRenderView() {
        // Null when no view is set or the view has been garbage-collected.
        return renderView != null ? renderView.get() : null;
    }

    @Override
    public TouchScreen getTouchScreen() {
        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "getKeyboard() is not supported.");
            return null;
        }

        return this;
    }

    /**
     * Parses the Base64 server session, resets first-frame timing, stores the decoding
     * preferences, primes the shared reporter and starts its flush loop, then applies the server's
     * SDP answer. It returns false when the state is not INITED or the session fails to parse, and
     * in that case nothing is changed.
     */
    @Override
    public boolean start(@NonNull String serverSession) {
        if (state != State.INITED) {
            Logger.error("TcrSessionImpl",
                    "start() illegal mState=" + state);
            return false;
        }
        final ServerSession session = ServerSession.parseBase64ServerSession(serverSession);
        if (session == null) {
            Logger.error("TcrSessionImpl",
                    "start() parse fail. serverSessionStr=" + serverSession);
            return false;
        }

        // The shared first-frame timer is reset so that the time costs logged later count from
        // this start().
        FirstFrameTimer firstFrameTimer = FirstFrameTimer.Holder.INSTANCE;
        Logger.info("TimeCost", "Session start");
        firstFrameTimer.startTime = System.currentTimeMillis();
        firstFrameTimer.connected = false;
        firstFrameTimer.dataChannelLogged = false;
        firstFrameTimer.firstAudioPacketReceived = firstFrameTimer.firstVideoPacketReceived = false;
        firstFrameTimer.firstFrameRendered = false;

        PrefsStore prefsStore = PrefsStore.PrefsHolder.INSTANCE;
        // Decoding settings from the session are stored for createPeerConnection to read. Without
        // them, soft decoding is stored as off with 5 threads.
        if (null != session.sdkConfig && null != session.sdkConfig.softwareDecoding) {
            prefsStore.putBoolean("soft_decoding_enabled", session.sdkConfig.softwareDecoding.enabled);
            prefsStore.putInt("soft_decoding_threads_num", session.sdkConfig.softwareDecoding.decodingThreadsNum);

        } else {
            //关闭软解码
            prefsStore.putBoolean("soft_decoding_enabled", false);
            prefsStore.putInt("soft_decoding_threads_num", 5);

        }
        TcrReporter reporter = TcrReporter.Holder.INSTANCE;
        reporter.signatureKey = session.metricKey;
        reporter.params.put("oc_ip", session.getOcIp());
        reporter.params.put("server_ip", session.getServerIp());
        reporter.params.put("user_id", session.userID);
        reporter.params.put("game_id", session.gameID);
        reporter.params.put("region", session.region);
        reporter.params.put("request_id", session.requestID);
        reporter.params.put("instance_type", session.instanceType);
        reporter.params.put("server_version", session.serverVersion);
        reporter.params.put("android_os_version", Build.VERSION.RELEASE);
        // Optional fields are stored as empty strings instead of null. game_id is put twice, and
        // the second, null-safe value is the one that stays.
        reporter.params.put("host_user_id", null == session.hostUserID ? "" : session.hostUserID);
        reporter.params.put("user_distance", null == session.userDistance ? "" : session.userDistance);
        reporter.params.put("game_id", null == session.gameID ? "" : session.gameID);
        // app_id is stored as a number when it is positive; for example 12 stays 12, while 0 is
        // stored as an empty string.
        Object appIdValue = session.appId > 0L ? Long.valueOf(session.appId) : "";
        reporter.params.put("app_id", appIdValue);
        reporter.params.put("user_ip", null == session.userIp ? "" : session.userIp);

        reporter.addEventRecord("game_start", 1L);
        reporter.requestQueue = TcrSdkPlugin.getRequestQueue();
        // The flush loop starts only if none is running. It runs every 10 seconds, starting at
        // once, and doStop cancels it.
        if (reporter.flushFuture == null) {
            Logger.info("TcrReporter", "start() scheduleAtFixedRate");
            reporter.flushFuture = TaskExecutor.scheduler.scheduleAtFixedRate(new ReportFlushTask(reporter),
                    0L, 10L, TimeUnit.SECONDS);
        }
        // flush records that were queued before the reporter started
        List pendingRecords = null;
        // Pending records are swapped out under the lock and replayed outside it, so
        // reportLog is never called while holding reporter.logLock.
        synchronized (reporter.logLock) {
            if (reporter.pendingLogs != null) {
                pendingRecords = reporter.pendingLogs;
                reporter.pendingLogs = null;
            }
        }
        // The replayed list is cleared afterwards, so the same records cannot be sent twice.
        if (pendingRecords != null && !pendingRecords.isEmpty()) {
            for (int i = 0; i < pendingRecords.size(); i++) {
                reporter.reportLog((String) pendingRecords.get(i));
            }
            pendingRecords.clear();
        }

        Logger.info("TcrSessionImpl",
                "start() serverSession=" + session);
        String remoteAnswerStr = "start() remote answer=" + SdpUtils.escapeNewlines(session.sdp);
        TcrReporter.Holder.INSTANCE.reportLog(remoteAnswerStr);
        // The session is assigned before the publisher channel is added and the remote description
        // is applied, because the seat-sync handler reads session.userID once messages arrive.
        this.session = session;
        // A TcrJ session sends its binary input and settings on the publisher channel.
        if (session.isTcrJ()) {
            messageSender.createChannel(DataChannelMgr.CG_PUBLISHER);
        }
        //handle remote sdp
        peerConnection.setRemoteDescription(new SessionDescription(
                SessionDescription.Type.ANSWER, session.sdp));

        // handle screen config for android
        Platform platform = TextUtils.equals("pc", session.platform) ? Platform.PC : Platform.ANDROID;
        // Any platform other than "pc" counts as Android, and only Android sessions with a screen
        // config raise an initial SCREEN_CONFIG_CHANGE.
        if (platform == Platform.ANDROID && null != session.screenConfig) {
            ScreenConfig screenConfig = new ScreenConfig(session.screenConfig.orientation, session.screenConfig.screenWidth, session.screenConfig.screenHeight);
            notifyEvent(TcrSession.Event.SCREEN_CONFIG_CHANGE, screenConfig);
        }

        // isTcrJ is set last, so TcrJ checks elsewhere still see false until this point.
        this.isTcrJ = session.isTcrJ();
        return true;
    }

    @Override
    public void release() {
        this.doStop("STOP_MANUALLY");
    }

    /**
     * Only the first caller changes the state and raises STATE_CLOSED, under stopLock; later calls
     * only log. The rest runs outside the lock in order: observers, stats polling, video sink and
     * peer connection, a final perf record with the stop code, low-fps entries, the idle check,
     * the cursor cache, the EGL base, the reporter flush and the view-port observers.
     */
    public void doStop(String reason) {
        synchronized (stopLock) {
            if (state == State.CLOSED) {
                Logger.warn("TcrSessionImpl",
                        "doStop() reason=" + reason + " but mState=" + state);
                return;
            }
            Logger.info("TcrSessionImpl",
                    "doStop() reason=" + reason + " mState=" + state + " change to CLOSED");
            state = State.CLOSED;
            // STATE_CLOSED is raised before the observer list is cleared below, so observers still
            // receive it.
            this.notifyEvent(TcrSession.Event.STATE_CLOSED, reason);
        }
        // Other stop paths set the exit reason before calling in; a manual release records
        // STOP_MANUALLY here.
        if ("STOP_MANUALLY".equals(reason)) {
            ExitReasonTracker.StateHolder.INSTANCE.exitReason = ExitReasonTracker.ExitReason.STOP_MANUALLY;
        }

        // cancel(false) lets a reconnect check that is already running finish.
        if (reconnectFuture != null) {
            reconnectFuture.cancel(false);
            reconnectFuture = null;
        }

        synchronized (observers) {
            observers.removeAllElements();
        }

        CallMetrics callMetrics = CallMetrics.Holder.INSTANCE;
        callMetrics.stop();
        callMetrics.deleteObserver(statsObserver);
        // The remote sink is detached at once on the calling thread, while the peer connection
        // itself is stopped by a task on its executor.
        peerConnection.setRemoteVideoSink(null); // release remote VideoSink
        PeerConnectionClient.executor.execute(new StopTask(peerConnection));

        FirstFrameTimer firstFrameTimer = FirstFrameTimer.Holder.INSTANCE;
        // Played time counts from the first-frame timer's start time, which start() sets.
        long playedTime = System.currentTimeMillis() - firstFrameTimer.startTime;

        ExitReasonTracker exitReasonTracker = ExitReasonTracker.StateHolder.INSTANCE;
        HashMap<String, Object> extraParams = new HashMap<>(4);
        extraParams.put("played_time", playedTime);
        long stopCode;
        // Maps the exit reason's ordinal to the reported stop code. For example, ordinal 3 gives 0
        // and ordinal 7 gives 6, while ordinal 0 and any ordinal above 7 give 9. Reordering the
        // ExitReason constants changes these codes.
        switch (exitReasonTracker.exitReason.ordinal()) {
            case 1:
                stopCode = 4L;
                break;
            case 2:
                stopCode = 1L;
                break;
            case 3:
                stopCode = 0L;
                break;
            case 4:
                stopCode = 2L;
                break;
            case 5:
                stopCode = 3L;
                break;
            case 6:
                stopCode = 5L;
                break;
            case 7:
                stopCode = 6L;
                break;
            default:
                stopCode = 9L;
                break;
        }
        extraParams.put("game_stop", stopCode);
        TcrReporter reporter = TcrReporter.Holder.INSTANCE;
        reporter.addPerfRecord(callMetrics.stats, extraParams);

        Logger.info("TimeCost", "Session played=" + playedTime);

        StatsWindow statsWindow = StatsWindow.Holder.INSTANCE;
        synchronized (statsWindow) {
            statsWindow.entries.clear();
        }
        // Cancels the idle check that the constructor scheduled on the shared DelayRunnable.
        DelayRunnable.Holder.INSTANCE.cancel();
        cursorImageCache.clear();

        // release EglBase
        this.eglBase.release();
        // The periodic flush is cancelled without interrupting a run in progress, and one last
        // flush job is queued so that records already collected are still sent.
        ScheduledFuture reportFuture = reporter.flushFuture;
        if (reportFuture != null) {
            Logger.info("TcrReporter", "stop() call cancel");
            if (!reportFuture.cancel(false)) {
                Logger.warn("TcrReporter", "stop() cancel fail");
            }
            TaskExecutor.scheduler.execute(new ReportFlushJob(reporter));
        }
        reporter.flushFuture = null;
        // A fresh pending list is installed under the log lock; the next start() swaps it out and
        // replays whatever it holds.
        synchronized (reporter.logLock) {
            reporter.pendingLogs = new ArrayList<>();
        }
        // reset other global object
        ViewPort.getInstance().deleteObservers();
        Logger.flush();
    }

    /**
     * Sends raw bytes over the binary path with no completion listener; when the session is not
     * connected the bytes are dropped with a warning.
     */
    @Override
    public void sendBuffer(ByteBuffer buffer) {
        if (isConnectedAndChannelOpen()) {
            messageSender.sendBinary(buffer, null);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "touch() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void setRenderView(TcrRenderView renderView) {
        // A null view detaches the sink and forgets the view, so setting it again reattaches it.
        // Passing the same view again does nothing.
        if (renderView == null) {
            this.renderView = null;
            peerConnection.setRemoteVideoSink(null);
            return;
        }

        if ((this.renderView == null) || (this.renderView.get() != renderView)) {
            this.renderView = new WeakReference<>(renderView);
            // The view must be a TcrRenderViewImpl, whose sink then receives the remote video; any
            // other implementation fails the cast.
            VideoSink videoSink = ((TcrRenderViewImpl) renderView).getVideoSink();
            peerConnection.setRemoteVideoSink(videoSink);
        }
    }

    /**
     * An exact repeat of the last environment is ignored. Any new one is stored, but only a valid
     * one updates the CPU and GPU figures in the shared stats and is raised as
     * REMOTE_DESKTOP_INFO.
     */
    private void onReceiveKmMsg(String msg) {
        // handle message
        KmRemoteDeviceEnv env =
                JsonUtils.fromJson(msg, KmRemoteDeviceEnv.class,
                        false);
        if (null != env) {
            if (env.equals(remoteDeviceEnv)) {
                return; // duplicate data
            }

            remoteDeviceEnv = env;
            if (env.isValid()) {
                CallMetrics callMetrics = CallMetrics.Holder.INSTANCE;
                callMetrics.stats.cpu = env.cpu;
                callMetrics.stats.gpu = env.gpu;
                remoteDesktopInfo = new RemoteDesktopInfo(env.cursorShowing, env.left, env.top, env.width, env.height);
                notifyEvent(TcrSession.Event.REMOTE_DESKTOP_INFO, remoteDesktopInfo);
            }
            Logger.verbose("TcrSessionImpl",
                    "onReceiveKmMsg() handled. KmPcEnv data=" + msg);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onReceiveKmMsg() not handled. data=" + msg);
    }

    /**
     * Tries the message as a heartbeat response first and then as a disconnect notice. The first
     * form that parses and validates is handled; anything else is only logged.
     */
    private void onReceiveHbMsg(String msg) {
        boolean handled = false;

        final HeartBeatResponse hbRsp = JsonUtils.fromJson(msg, HeartBeatResponse.class, true);
        if (hbRsp != null && hbRsp.isValid()) {
            // RTT is the current time minus the response timestamp, in milliseconds; a timestamp
            // of 1000 read at 1045 gives 45.
            CallMetrics.Holder.INSTANCE.stats.rtt = System.currentTimeMillis() - hbRsp.timestamp;

            // The token is replaced and logged only when it differs from the stored one.
            if (!TextUtils.equals(token, hbRsp.token)) {
                token = hbRsp.token;
                Logger.info("TcrSessionImpl", "handleHeartBeatResponse() set mToken=" + token);
            }

            handled = true;
        }

        if (handled) {
            return;
        }

        final DisconnectResponse disconnectRsp = JsonUtils.fromJson(msg, DisconnectResponse.class, true);
        if (disconnectRsp != null && disconnectRsp.isValid()) {
            ExitReasonTracker exitReasonTracker = ExitReasonTracker.StateHolder.INSTANCE;
            // Codes 0, 1 and 2 set distinct exit reasons and record a report event; any other code
            // sets UNKNOWN with no event. The reason is set before doStop, so it determines the
            // final record's stop code.
            switch (disconnectRsp.code) {
                case 0: {
                    exitReasonTracker.exitReason = ExitReasonTracker.ExitReason.SERVER_STOP_GAME;
                    TcrReporter.Holder.INSTANCE.addEventRecord("user_logout", 1L);
                    break;
                }
                case 1: {
                    exitReasonTracker.exitReason = ExitReasonTracker.ExitReason.SERVER_DUPLICATE_CONNECT;
                    TcrReporter.Holder.INSTANCE.addEventRecord("user_dup", 1L);
                    break;
                }
                case 2: {
                    exitReasonTracker.exitReason = ExitReasonTracker.ExitReason.SERVER_EXIT;
                    TcrReporter.Holder.INSTANCE.addEventRecord("remote_close", 1L);
                    break;
                }
                default: {
                    exitReasonTracker.exitReason = ExitReasonTracker.ExitReason.UNKNOWN;
                    break;
                }
            }
            doStop("handleDisconnectResponse() " + disconnectRsp.message);

            handled = true;
        }

        if (handled) {
            return;
        }

        // drop unknown message
        Logger.verbose("TcrSessionImpl",
                "onReceiveHbMsg() not handle. msg=" + msg);
    }

    /**
     * Only mouse cursor data is handled. When image data is present it is decoded, cached under
     * its key and acknowledged. When only the key is sent, the cached bitmap is used; a cache miss
     * sends a NACK for the key and raises no event.
     */
    private void onReceiveCdMsg(String msg) {
        CursorData cursorData = JsonUtils.fromJson(msg, CursorData.class, true);
        if (null == cursorData) {
            Logger.warn("TcrSessionImpl",
                    "onReceiveCdMsg() cursorData fromJson fail. msg=" + msg);
            return;
        }

        if (TextUtils.equals(cursorData.dataType, "mouse")) {
            String base64ImageData = cursorData.imgData;
            int hotSpotX = cursorData.hotSpotX;
            int hotSpotY = cursorData.hotSpotY;
            String key = cursorData.imgKey;
            Bitmap bitmap;
            boolean isImgDataEmpty = TextUtils.isEmpty(base64ImageData);
            if (isImgDataEmpty) {
                bitmap = cursorImageCache.get(key);
                if (bitmap == null) {
                    Logger.warn("TcrSessionImpl",
                            "onReceiveCdMsg() img(" + hotSpotX + "," + hotSpotY + ") miss cache");
                    String requestStr = JsonUtils.gson.toJson(new CursorAck(key, CursorAck.Type.NACK));
                    messageSender.send("cd", requestStr);
                    return;
                }
            } else {
                byte[] buffer = Base64.decode(base64ImageData, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                cursorImageCache.put(key, bitmap);
                String requestStr = JsonUtils.gson.toJson(new CursorAck(key, CursorAck.Type.ACK));
                messageSender.send("cd", requestStr);
            }
            Logger.debug("TcrSessionImpl",
                    "onReceiveCdMsg() img(" + hotSpotX + "," + hotSpotY + ") isImgDataEmpty=" + isImgDataEmpty);
            notifyEvent(TcrSession.Event.CURSOR_IMAGE_INFO, new CursorImageInfo(bitmap, hotSpotX, hotSpotY));
        }
    }

    /**
     * Input events are JSON-encoded and sent through sendInput. As with every input method here,
     * an event that arrives before the connection and channels are up is dropped, not queued.
     */
    @Override
    public void onMouseScroll(float vScroll) {
        if (isConnectedAndChannelOpen()) {
            String msgJSON = JsonUtils.gson.toJson(new MouseScroll(vScroll));
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onMouseScroll() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void onMouseMoveTo(int x, int y) {
        if (isConnectedAndChannelOpen()) {
            // Coordinates are sent as given, with no scaling or clamping here.
            String msgJSON = JsonUtils.gson.toJson(new MouseMove(x, y));
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onMouseMoveTo() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void onMouseDeltaMove(int deltaX, int deltaY) {
        if (isConnectedAndChannelOpen()) {
            String msgJSON = JsonUtils.gson.toJson(new MouseDeltaMove(deltaX, deltaY));
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onMouseDeltaMove() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void onMouseKey(Mouse.KeyType keyType, boolean pressed)  {
        if (isConnectedAndChannelOpen()) {
            // The key type is sent as its enum name, together with the pressed flag.
            String msgJSON = JsonUtils.gson.toJson(new MouseKey(keyType.toString(), pressed));
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onMouseKey() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }


    @Override
    public void onKeyboard(int keyCode, boolean pressed) {
        if (isConnectedAndChannelOpen()) {
            String msgJSON = JsonUtils.gson.toJson(new KeyBoardEvent("keyboard", keyCode, pressed, 0));
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onKeyboard() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void onKeyboard(int keyCode, boolean down, boolean isLeft) {
        if (isConnectedAndChannelOpen()) {
            // The last field is 1 when isLeft is set and 2 otherwise. The two-argument
            // onKeyboard sends 0.
            KeyBoardEvent keyBoardEvent = new KeyBoardEvent("keyboard", keyCode, down, isLeft ? 1 : 2);
            String msgJSON = JsonUtils.gson.toJson(keyBoardEvent);
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onKeyboard() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    /**
     * Returns the channel already registered for a port, or creates one and registers it with both
     * the WebRTC session and the port map. The size check runs before the lookup, so once more
     * than three channels exist even a known port gets null. A reused channel keeps its first
     * observer, and the new one is not attached.
     */
    @Override
    public CustomDataChannel createCustomDataChannel(int port, @NonNull CustomDataChannel.Observer obs) {
        CustomDataChannelImpl channel;
        if (messageSender.channelsByPort.size() > 3) {
            Logger.error("DataChannelMgr", "createCustomDataChannel() fail for size>3. port=" + port);
            channel = null;
        } else {
            channel = messageSender.channelsByPort.get(port);
            String prefix;
            if (channel != null) {
                prefix = "createCustomDataChannel() find. port=";
            } else {
                channel = new CustomDataChannelImpl(port, obs, messageSender);
                messageSender.webRtcSession.createDataChannel(channel.label, channel);
                messageSender.channelsByPort.put(port, channel);
                prefix = "createCustomDataChannel() create. port=";
            }
            Logger.info("DataChannelMgr", prefix + port);
        }
        return channel;
    }

    @Override
    public void touch(float x, float y, int eventType, int fingerId, int width, int height, long timestamp) {
        if (isConnectedAndChannelOpen()) {
            // The caller's width and height are sent with the point, and the timestamp is passed
            // through unchanged.
            TouchEvent touchEvent = new TouchEvent(x, y, eventType, fingerId, width, height, timestamp);
            String msgJSON = JsonUtils.gson.toJson(touchEvent);
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "touch() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    /**
     * When a reconnect step finds that the state is no longer RECONNECTING, this ends the session
     * through onReconnectFailure and returns true, and callers stop their step. If the state is
     * already CLOSED, the resulting doStop only logs.
     */
    public final boolean checkReconnectingState(String method) {
        if (state != State.RECONNECTING) {
            Logger.warn("TcrSessionImpl",
                    "checkStateDuringReconnection() stage=" + method + " mState=" + state);
            if (state != State.CLOSED) {
                Logger.error("TcrSessionImpl",
                        "checkStateDuringReconnection() unexpected mState!");
            }
            onReconnectFailure("checkStateDuringReconnection() mState=" + state);
            return true;
        }
        return false;
    }

    public EglBase.Context getEglBaseContext() {
        return this.eglBase.getEglBaseContext();
    }

    /**
     * Logs and reports the outcome of applying a remote description, choosing the text by state.
     * In RECONNECTING it checks the state again and returns without logging if the reconnect was
     * given up. Any other state, such as CLOSED or PENDING_RECONNECT, logs a warning and reports
     * an empty message.
     */
    public void onRemoteSdpSet() {
        String tag = "TcrSessionImpl[SDP]";
        String msg;
        switch (this.state) {
            case INITED:

                msg = "start() set remote answer success.";

                break;
            case CONNECTED:

                msg = "receive ClientMediaAck set remote answer success.";

                break;
            case RECONNECTING:
                if (checkReconnectingState("requestReconnect() setRemoteDescription()")) {
                    return;
                }

                Logger.info("TcrSessionImpl",
                        "requestReconnect() onSuccess() waiting for onConnected()...");

                msg = "reconnect set remote answer success.";

                break;

            case CLOSED:
            default:


                Logger.warn("TcrSessionImpl",
                        "setRemoteSdp callback in an unexpected state!");
                msg = "";
        }
        Logger.debug(tag, msg);
        TcrReporter.Holder.INSTANCE.reportLog(msg);
    }

    /**
     * When not connected it returns without calling the callback. An empty user ID, null role or
     * negative seat fails with ERR_INVALID_PARAMS. A reply that does not parse fails with
     * ERR_INTERNAL_ERROR, a non-zero code is translated by ErrorCodes.lookup, code 0 succeeds, and
     * no reply gives ERR_TIMEOUT.
     */
    @Override
    public void requestChangeSeat(String userId, final MultiUser.Role role, final int seatIndex, final AsyncCallback<Void> callback) {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl", "requestChangeSeat() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }
        Logger.info("TcrSessionImpl", "applyChangeSeat() userId:" + userId + " targetRole:" + role
                + " targetPlayerIndex:" + seatIndex);

        if (TextUtils.isEmpty(userId) || role == null || seatIndex < 0) {
            if (callback != null) {
                callback.onFailure(TcrCode.ERR_INVALID_PARAMS, "invalid param");
            }
            return;
        }

        DataChannelMgr.ResponseListener listener = new DataChannelMgr.ResponseListener() {

            @Override
            public void onResponse(Object rspPayload, String raw) {

                ApplySeatChangeAck respPayLoad = (ApplySeatChangeAck) rspPayload;
                SeatChangeResp seatChangeResp =
                        JsonUtils.fromJson(raw, SeatChangeResp.class, true);
                if (null == seatChangeResp) {
                    Logger.error("TcrSessionImpl",
                            "applyChangeSeat() onResponse() fromJson fail.");
                    if (callback != null) {
                        callback.onFailure(TcrCode.ERR_INTERNAL_ERROR, "rsp parse error");
                    }
                    return;
                } else if (seatChangeResp.code != 0) {
                    Pair<Integer, String> pair = ErrorCodes.lookup(seatChangeResp.code);
                    if (callback != null) {
                        callback.onFailure(pair.first, pair.second);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onTimeout() {
                if (callback != null) {
                    callback.onFailure(TcrCode.ERR_TIMEOUT, "timeout");
                }
            }
        };
        ApplySeatChangeAck payload = new ApplySeatChangeAck(userId, role.toString(), seatIndex);
        messageSender.sendRequest(payload, listener);
    }


    /**
     * Same guards and reply handling as requestChangeSeat, but the payload is a SeatChangeAck
     * instead of an ApplySeatChangeAck.
     */
    @Override
    public void changeSeat(String userId, final MultiUser.Role role, final int seatIndex, final AsyncCallback<Void> callback) {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl", "changeSeat() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }
        Logger.info("TcrSessionImpl", "changeSeat() userId:" + userId + " targetRole:" + role
                + " targetPlayerIndex:" + seatIndex);

        if (TextUtils.isEmpty(userId) || role == null || seatIndex < 0) {
            if (callback != null) {
                callback.onFailure(TcrCode.ERR_INVALID_PARAMS, "invalid param");
            }
            return;
        }

        DataChannelMgr.ResponseListener listener = new DataChannelMgr.ResponseListener() {

            @Override
            public void onResponse(Object rspPayload, String raw) {

                SeatChangeAck respPayLoad = (SeatChangeAck) rspPayload;
                SeatChangeResp seatChangeResp =
                        JsonUtils.fromJson(raw, SeatChangeResp.class, true);
                if (null == seatChangeResp) {
                    Logger.error("TcrSessionImpl",
                            "changeSeat() onResponse() fromJson fail.");
                    if (callback != null) {
                        callback.onFailure(TcrCode.ERR_INTERNAL_ERROR, "rsp parse error");
                    }
                    return;
                } else if (seatChangeResp.code != 0) {
                    Pair<Integer, String> pair = ErrorCodes.lookup(seatChangeResp.code);
                    if (callback != null) {
                        callback.onFailure(pair.first, pair.second);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onTimeout() {
                if (callback != null) {
                    callback.onFailure(TcrCode.ERR_TIMEOUT, "timeout");
                }
            }
        };
        SeatChangeAck payload = new SeatChangeAck(userId, role.toString(), seatIndex);
        messageSender.sendRequest(payload, listener);
    }

    /**
     * The connection refused a session description: the session ends.
     */
    public final void onError(String reason) {
        // The exit reason is set before doStop, so the final perf record carries its stop code.
        ExitReasonTracker.StateHolder.INSTANCE.exitReason = ExitReasonTracker.ExitReason.UPDATE_SDP_FAILED;
        doStop("onError() reason=" + reason);
    }

    public final void onReconnectFailure(String reason) {

        // Same pattern as onError, with RECONNECT_FAILED as the exit reason.
        ExitReasonTracker.StateHolder.INSTANCE.exitReason = ExitReasonTracker.ExitReason.RECONNECT_FAILED;
        doStop("onReconnectFailure() reason=" + reason);
    }

    /**
     * Needs the connection up and a non-TcrJ session. Pausing freezes low-fps counting and turns
     * off perf reporting before asking the server to pause; resumeStreaming undoes both before
     * asking it to resume.
     */
    @Override
    public void pauseStreaming() {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "pauseStreaming() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }
        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "pauseStreaming() is not supported.");
            return;
        }

        StatsWindow statsWindow = StatsWindow.Holder.INSTANCE;
        synchronized (statsWindow) {
            statsWindow.paused = true;
        }

        TcrReporter.Holder.INSTANCE.perfEnabled = false;

        Logger.info("TcrSessionImpl",
                "pauseStreaming()");
        messageSender.sendRequest(new VideoTransConfig("pause"), null);
    }

    @Override
    public void resumeStreaming() {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "resumeStreaming() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }
        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "resumeStreaming() is not supported.");
            return;
        }

        Logger.info("TcrSessionImpl",
                "resume game");

        StatsWindow statsWindow = StatsWindow.Holder.INSTANCE;
        synchronized (statsWindow) {
            statsWindow.paused = false;
        }

        TcrReporter.Holder.INSTANCE.perfEnabled = true;

        messageSender.sendRequest(new VideoTransConfig("resume"), null);
    }


    /**
     * Only statuses 0, 1 and 2 pass validation. Reply code 0 succeeds, 1002 and 1004 map to the
     * not-authorized and no-such-user codes, and any other code gives ERR_UNKNOWN. An unparseable
     * reply gives ERR_INTERNAL_ERROR, and a missing reply gives ERR_TIMEOUT.
     */
    @Override
    public void setMicMute(final String userId, final int status, final AsyncCallback<Void> callback) {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl", "setMicMute() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }

        Logger.info("TcrSessionImpl", "setMicMute userID:" + userId + " micStatus:" + status);

        if (TextUtils.isEmpty(userId) || !(status == 0 || status == 1 || status == 2)) {
            if (callback != null) {
                callback.onFailure(TcrCode.ERR_INVALID_PARAMS, "invalid param");
            }
            return;
        }

        DataChannelMgr.ResponseListener listener = new DataChannelMgr.ResponseListener() {

            @Override
            public void onResponse(Object rspPayload, String raw) {

                AckMicStatus ackMicStatus = (AckMicStatus) rspPayload;
                Logger.debug("TcrSessionImpl", userId + " setMicMute to " + status + " result:" + raw);
                MicStatusResp micStatusResp =
                        JsonUtils.fromJson(raw, MicStatusResp.class, true);
                if (null == micStatusResp) {
                    Logger.error("TcrSessionImpl",
                            "setMicMute() onResponse() fromJson fail.");
                    if (callback != null) {
                        callback.onFailure(TcrCode.ERR_INTERNAL_ERROR, "rsp parse error");
                    }
                    return;
                }

                switch (micStatusResp.code) {
                    case 0:
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                        break;
                    case 1002: {
                        Pair<Integer, String> pair = new Pair<Integer, String>(TcrCode.MULTI_PLAYER_NO_AUTHORIZED, "Only host user can call setMicMute() for others.");
                        if (callback != null) {
                            callback.onFailure(pair.first, pair.second);
                        }
                        break;
                    }
                    case 1004: {
                        Pair<Integer, String> pair = new Pair<Integer, String>(TcrCode.MULTI_PLAYER_NO_SUCH_USER, "No such user, wrong userId.");
                        if (callback != null) {
                            callback.onFailure(pair.first, pair.second);
                        }
                        break;
                    }
                    default: {
                        Pair<Integer, String> pair = new Pair<Integer, String>(TcrCode.ERR_UNKNOWN, "Unknown error.");
                        if (callback != null) {
                            callback.onFailure(pair.first, pair.second);
                        }
                        break;

                    }
                }
            }

            @Override
            public void onTimeout() {
                if (callback != null) {
                    callback.onFailure(TcrCode.ERR_TIMEOUT, "timeout");
                }
            }
        };
        AckMicStatus payload = new AckMicStatus(status, userId);
        messageSender.sendRequest(payload, listener);
    }

    @Override
    public void setVideoSink(com.tencent.tcr.sdk.api.VideoSink sink) {
        Logger.info("TcrSessionImpl",
                "setVideoSink() videoSink=" + sink);
        // The public sink is wrapped for the peer connection, and null detaches it. setRenderView
        // also calls setRemoteVideoSink.
        peerConnection.setRemoteVideoSink(sink == null ? null : new VideoSinkAdapter(sink));

    }

    @Override
    public void setMouseCursorStyle(@NonNull Mouse.CursorStyle cursorStyle) {
        if (isConnectedAndChannelOpen()) {
            // The style is sent as its enum name in a request with no response listener.
            com.tencent.tcr.sdk.plugin.bean.CursorStyle curStyle = new com.tencent.tcr.sdk.plugin.bean.CursorStyle(cursorStyle.toString());
            messageSender.sendRequest(curStyle, null);
            return;
        }

        Logger.warn("TcrSessionImpl",
                "setMouseCursorStyle() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void disconnectGamepad() {
        if (isConnectedAndChannelOpen()) {
            // Gamepad connection changes are sent as bare events on the input path, just like key
            // input.
            messageSender.sendInput(JsonUtils.gson.toJson(new EventBase("gamepaddisconnect")));
            return;
        }

        Logger.warn("TcrSessionImpl",
                "disconnectGamepad() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void connectGamepad() {
        if (isConnectedAndChannelOpen()) {
            messageSender.sendInput(JsonUtils.gson.toJson(new EventBase("gamepadconnect")));
            return;
        }

        Logger.warn("TcrSessionImpl",
                "connectGamepad() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void setEnableLocalVideo(boolean enable) {
        if (isConnectedAndChannelOpen()) {
            if (isTcrJ) {
                Logger.warn("TcrSessionImpl",
                        "setEnableLocalVideo() is not supported.");
                return;
            }

            // The flag is stored first, then the change runs on the peer-connection executor with
            // its last argument true; TcrJ sessions are refused.
            this.localVideoEnabled = enable;
            PeerConnectionClient.executor.execute(new SetLocalVideoEnabledTask(peerConnection, enable, true));
            return;
        }

        Logger.warn("TcrSessionImpl",
                "setEnableLocalVideo() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void setEnableLocalAudio(boolean enable) {
        if (isConnectedAndChannelOpen()) {
            // Goes through setLocalAudioEnabled with publishActually true, unlike the seat-sync
            // handler, which passes false.
            setLocalAudioEnabled(enable, true);
            return;
        }

        Logger.warn("TcrSessionImpl",
                "setEnableLocalAudio() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void setLocalVideoProfile(int width, int height, int fps, int minBitratekb, int maxBitratekb, boolean screenRecord) {
        if (isConnectedAndChannelOpen()) {
            if (isTcrJ) {
                Logger.warn("TcrSessionImpl",
                        "setLocalVideoBitrate() is not supported.");
                return;
            }

            // Rejects a non-positive width, height, fps or max bitrate, a negative min bitrate,
            // and a min above the max; for example, min 800 with max 500 is rejected. A valid
            // profile is kept in videoProfile and applied on the peer-connection executor.
            if (width <= 0 || height <= 0 || minBitratekb < 0 || maxBitratekb <= 0 || minBitratekb > maxBitratekb || fps <= 0) {
                Logger.error("TcrSessionImpl",
                        "setLocalVideoProfile() width=" + width + " height=" + height + " fps=" + fps + " minBitrate=" + minBitratekb + " maxBitrate=" + maxBitratekb);
                return;
            }

            VideoProfile videoProfile = new VideoProfile(width, height, fps, minBitratekb, maxBitratekb, screenRecord);

            this.videoProfile = videoProfile;
            PeerConnectionClient.executor.execute(new SendingProfileApplier(peerConnection, videoProfile));
            return;
        }

        Logger.warn("TcrSessionImpl",
                "setLocalVideoProfile() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void setRemoteDesktopResolution(int width, int height) {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "setRemoteDesktopResolution() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }

        // TcrJ sessions get a 6-byte binary packet, and others a JSON DesktopRes request with no
        // response listener. Neither path range-checks the values.
        if (isTcrJ) {
            // header, flag, width, height
            byte[] packet = new byte[6];
            packet[0] = 83;
            packet[1] = 1;
            // Width goes out as a little-endian 16-bit value, low byte first. For example, 1920
            // (0x0780) becomes packet[2]=0x80 and packet[3]=0x07. Bits above 16 are dropped, so widths
            // over 65535 wrap.
            packet[2] = (byte) (width & 255);
            packet[3] = (byte) (width >> 8 & 255);
            // Height uses the same low-byte-first layout. For example, 1080 (0x0438) becomes
            // packet[4]=0x38 and packet[5]=0x04.
            packet[4] = (byte) (height & 255);
            packet[5] = (byte) (height >> 8 & 255);

            messageSender.sendBinary(ByteBuffer.wrap(packet), null);
        } else {
            messageSender.sendRequest(new DesktopRes(width, height), null);
        }
    }

    @Override
    public void setRemoteVideoProfile(int framerate, int minBitratekb, int bitratekb, final AsyncCallback<String> callback) {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "setRemoteVideoProfile() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }

        // The frame rate is clamped to 10..60 and the max bitrate to 1000..15000 kbps; for
        // example, fps 5 becomes 10 and 20000 becomes 15000. The min bitrate is sent as given.
        framerate = Math.min(Math.max(10, framerate), 60);
        bitratekb = Math.min(Math.max(bitratekb, 1000), 15000);

        Logger.info("TcrSessionImpl",
                "setRemoteVideoProfile() fps=" + framerate + " bitrate=[" + minBitratekb + "," + bitratekb + "]");
        if (isTcrJ) {
            // header, flag, min bitrate, max bitrate, fps, reserved
            byte[] packet = new byte[8];
            packet[0] = 88;
            packet[1] = 1;
            // Both bitrates use two little-endian bytes; a max of 15000 (0x3A98) gives
            // packet[4]=0x98 and packet[5]=0x3A. The clamped frame rate always fits in one byte.
            packet[2] = (byte) (minBitratekb & 255);
            packet[3] = (byte) (minBitratekb >> 8 & 255);
            packet[4] = (byte) (bitratekb & 255);
            packet[5] = (byte) (bitratekb >> 8 & 255);
            packet[6] = (byte) (framerate & 255);
            packet[7] = 0;

            // The TcrJ path never invokes the callback; only the JSON path reports the reply,
            // through ResponseCallbackAdapter.
            messageSender.sendBinary(ByteBuffer.wrap(packet), null);
        } else {
            StreamProfileConfig streamProfileConfig = new StreamProfileConfig(
                    "res_mode",
                    "",
                    bitratekb,
                    minBitratekb,
                    "Kbps",
                    framerate
            );

            messageSender.sendRequest(streamProfileConfig, new DataChannelMgr.ResponseCallbackAdapter("TcrSessionImpl", "setRemoteVideoProfile()", callback));
        }
    }

    @Override
    public void setDisableCloudInput(boolean disableCloudInput) {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "switchInputMethod() mState=" + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }
        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "switchInputMethod() is not supported.");
            return;
        }
        // Sent as a request with no response listener.
        messageSender.sendRequest(new SwitchIme(disableCloudInput), null);
    }

    @Override
    public void pasteText(String text) {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "pasteText() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }

        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "pasteText() is not supported.");
            return;
        }

        // A null text is sent as an empty string; the reply only goes to the adapter, with no user
        // callback.
        if (text == null) {
            text = "";
        }


        messageSender.sendRequest(new PasteTextConfig(text), new DataChannelMgr.ResponseCallbackAdapter("TcrSessionImpl", "pasteText()", null));
    }

    @Override
    public void syncRoomInfo() {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "syncRoomInfo() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }

        // No response listener is passed; seat lists are handled where sync_seats messages arrive
        // in the channel listener. Unlike most requests here, TcrJ sessions may send it.
        messageSender.sendRequest(new EventBase("sync_seats"), null);
    }

    @Override
    public void restartCloudApp() {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "restartCloudApp() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }

        if (isTcrJ) {
            Logger.warn("TcrSessionImpl",
                    "restartCloudApp() is not supported.");
            return;
        }

        Logger.info("TcrSessionImpl",
                "restart cloud app");

        // Uses the same VideoTransConfig request as pause and resume, with "restart".
        messageSender.sendRequest(new VideoTransConfig("restart"), null);
    }

    @Override
    public void setRemoteAudioPlayProfile(float volume) {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "setRemoteAudioPlayProfile() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }

        // After clamping, the volume applies to all remote streams that the null-ID matcher in
        // applyRemoteAudioVolume accepts.
        volume = volumeRange.clamp(volume);
        applyRemoteAudioVolume(null, volume);
    }

    @Override
    public void resetKeyboardCapsLock() {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "resetKeyboardCapsLock() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }

        // The three keyboard requests differ only in event type. checkKeyboardCapsLock hands its
        // reply to the caller's callback, and when not connected that callback is never called.
        messageSender.sendRequest(new EventBase("reset_capslock"), new DataChannelMgr.ResponseCallbackAdapter("TcrSessionImpl", "resetKeyboardCapsLock()", null));
    }

    @Override
    public void resetKeyboard() {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "resetKeyboard() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }

        messageSender.sendRequest(new EventBase("keys_clean"), new DataChannelMgr.ResponseCallbackAdapter("TcrSessionImpl", "reset()", null));
    }

    @Override
    public void checkKeyboardCapsLock(@NonNull AsyncCallback<String> callback) {
        if (!isConnectedAndChannelOpen()) {
            Logger.warn("TcrSessionImpl",
                    "checkKeyboardCapsLock() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
            return;
        }
        messageSender.sendRequest(new EventBase("capslock_state"), new DataChannelMgr.ResponseCallbackAdapter(null, null, callback));
    }

    @Override
    public void onGamepadKey(int keyCode, boolean pressed) {
        if (isConnectedAndChannelOpen()) {
            // Gamepad key, trigger and stick events go out as JSON on the input path, with key
            // types sent as enum names.
            GamePadEvent gamePadKey = new GamePadEvent("gamepadkey", keyCode, pressed);
            String msgJSON = JsonUtils.gson.toJson(gamePadKey);
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onGamepadKey() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void onGamepadTrigger(Gamepad.KeyType keyType, int triggerPosition, boolean pressed) {
        if (isConnectedAndChannelOpen()) {
            GamePadTrigger gamePadTrigger = new GamePadTrigger(keyType.toString(), triggerPosition, pressed);
            String msgJSON = JsonUtils.gson.toJson(gamePadTrigger);
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onGamepadTrigger() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    @Override
    public void onGamepadStick(Gamepad.KeyType keyType, int moveX, int moveY) {
        if (isConnectedAndChannelOpen()) {
            GamePadAxis gamePadAxis = new GamePadAxis(keyType.toString(), moveX, moveY);
            String msgJSON = JsonUtils.gson.toJson(gamePadAxis);
            messageSender.sendInput(msgJSON);
            return;
        }
        Logger.warn("TcrSessionImpl",
                "onGamepadStick() mState=" + state + " mIsDataChannelOpen=" + dataChannelOpen);
    }

    public long getConnectTimeout() {
        // Connect timeout taken unchanged from the session config.
        return config.connectTimeout;
    }

    /**
     * Session lifecycle states. This class checks INITED, CONNECTED and RECONNECTING, and assigns
     * only CLOSED.
     */
    public enum State {
        INIT, INITED, CONNECTED, PENDING_RECONNECT, RECONNECTING, CLOSED
    }

}
