/*
 * Runs one streaming session by tying a PlayerManager, a SessionRequester and the caller's
 * StateListener together. init asks the requester to apply for a session, and attachSurface binds
 * the surface, creates the player's RTC instance and sends the first local SDP. Remote SDP from
 * the requester is applied on the UI thread, and the player's answer goes back out through the
 * requester. Errors pass through onError: code 100110 triggers reconnectSession, and any other
 * code is forwarded to the listener and cancels all timers. Reconnects share reconnectIndex,
 * lastReconnectTime and destroyed, so they are throttled to one per 3000 ms and capped at 10.
 */
package com.pelnevia.m1.impl;

import android.app.Activity;
import android.view.SurfaceHolder;

import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.baselib.utils.PrefUtils;
import com.pelnevia.baselib.utils.Strings;
import com.pelnevia.m1.base.task.TimerManager;
import com.pelnevia.m1.config.ConfigObserver;
import com.pelnevia.m1.config.SessionListener;
import com.pelnevia.m1.data.CloudSessionUrls;
import com.pelnevia.m1.data.TouchProtocolBuilder;
import com.pelnevia.m1.sdk.Presenter;
import com.pelnevia.m1.sdk.SessionRequester;
import com.pelnevia.m1.sdk.StateListener;
import com.pelnevia.m1.sdk.XYSurfaceView;
import com.pelnevia.playerlib.PlayerEventListener;
import com.pelnevia.playerlib.PlayerManager;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SessionImpl extends Presenter {

    public final Activity activity;
    public final StateListener sessionListener;
    public final CloudSessionUrls sessionInfo;

    public final ConfigObserver config;
    public final SessionRequester requester;
    public final PlayerManager player;
    public final TimerManager taskManager;
    public XYSurfaceView surfaceView;

    public final CopyOnWriteArrayList<String> messageQueue;

    /**
     * Counts reconnect attempts. onNetworkConnected resets it to 0, and reconnectSession gives up once it
     * goes above 10.
     */
    public int reconnectIndex = 0;
    /**
     * Wall-clock milliseconds of the last reconnect that got past the throttle and the cap.
     * Starting at 0 makes the difference on the first call huge, so the first call is never
     * throttled.
     */
    public long lastReconnectTime = 0;

    /**
     * Null until attachSurface copies sessionInfo.playUrl into it. Every sendLocalSdp call uses it
     * as the session key.
     */
    public String sessionId;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set only by destroy. Once set, onError and onNetworkConnected return at once.
     */
    public boolean destroyed = false;
    /**
     * Read by onNetworkConnected and reconnectSession to skip work while a reconnect is running;
     * nothing in this class assigns it.
     */
    public boolean reconnecting;

    /**
     * Carries player events back out: the player's answer SDP goes to the requester, and surface
     * changes go to the player and the listener.
     */
    public final PlayerEventListener playerCallback = new PlayerEventListener() {
        @Override
        public final void onAnswerSdp(String sdp) {
            Objects.requireNonNull(requester, "onCreateLocalSdpCallback mRequestHelper is null");
            // The answer is sent with type 2, while attachSurface sends the first, empty SDP with
            // type 1. requireNonNull throws NullPointerException with the given message if
            // requester is still unset.
            requester.sendLocalSdp(sessionId, 2, sdp);
        }

        @Override
        public final void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Every surface change feeds an I-frame request packet into the player through
            // process, then reports event 100009 to the listener.
            byte[] packet = TouchProtocolBuilder.buildIFrameRequest();
            process(packet);
            onEvent(100009, "");
        }
    };

    public SessionImpl(Activity activity, StateListener listener, CloudSessionUrls info, ConfigObserver config) {
        this.sessionListener = listener;
        this.config = config;
        this.activity = activity;
        this.sessionInfo = info;

        // The player is built before the requester, so its callback reads the requester field
        // rather than capturing a value.
        player = new PlayerManager(activity, playerCallback);
        taskManager = TimerManager.getInstance();
        messageQueue = new CopyOnWriteArrayList<>();
        requester = new SessionRequester(info, new SessionListener() {
            @Override
            public final void onError(int code, boolean fatal, String content) {
                // Every error is passed to onError. A fatal one also tears the session
                // down, with a reason like "code:5;msg:x".
                SessionImpl.this.onError(code, content);
                if (fatal) {
                    String info = "code:" + code + ";msg:" + content;
                    SessionImpl.this.destroy(info);
                }
            }

            @Override
            public final void onRemoteSdp(String sdp) {
                // The requester's callbacks may arrive off the main thread, so the SDP is handed
                // to the player on the UI thread.
                SessionImpl.this.activity.runOnUiThread(() -> applyRemoteSdp(sdp));
            }

            private void applyRemoteSdp(String sdp) {
                player.setRemoteSdp(sdp);

            }

            @Override
            public final void onEvent(int code, String content) {
                SessionImpl.this.onEvent(code, content);
            }

            @Override
            public final void onInService() {
                // Event 100003 reaches the listener before the config observer is told to refresh.
                SessionImpl.this.onEvent(100003, "");
                SessionImpl.this.config.onConfigChanged();
            }
        });
    }



    @Override
    public final void process(byte[] data) {
        PlayerManager player = this.player;
        if (player != null) {
            player.inputData(data);
        }
    }

    /**
     * This tears the session down: the session is marked destroyed, the player is destroyed and the
     * requester closes the session. The reason is only logged.
     */
    @Override
    public final void destroy(String reason) {
        LogUtils.debug("session destroy:" + reason);
        destroyed = true;
        PlayerManager player = this.player;
        if (player != null) {
            player.onDestroy();
        }

        SessionRequester requester = this.requester;
        if (requester != null) {
            requester.closeSession("session impl onDestroy");
        }
    }

    @Override
    public final void onError(int code, String message) {
        if (destroyed) {
            return;
        }

        SessionRequester requester = this.requester;
        if (requester != null) {
            long sid = PrefUtils.getLong("key_sid");
            String uid = PrefUtils.getString("key_uid");
            long tid = PrefUtils.getLong("key_tid");
            requester.reportEvent(sid, 1, "error", uid, tid, "", message);
        }


        if (code == 100110) {
            reconnectSession(Strings.builderOf("session error ")
                    .append(code)
                    .append(";")
                    .append(message)
                    .toString());
        } else {
            StateListener listener = sessionListener;
            if (listener != null) {
                listener.onError(code, message);
            }
            // Cancels every timer of the shared TimerManager singleton, not only this session's.
            TimerManager.getInstance().cancelAll();
        }
    }

    @Override
    public final void onEvent(int code, String message) {
        StateListener listener = sessionListener;
        if (listener != null) {
            listener.onEvent(code, message);
        }
    }

    @Override
    public final void onNetworkConnected(String from) {
        LogUtils.info("Override onReconnect from : " + from);
        // Reconnects only with the network up, and only when not already reconnecting or destroyed. Resetting
        // the index gives a fresh budget of 10 attempts.
        if (!sessionInfo.networkAvailable || reconnecting || destroyed) {
            return;
        }
        reconnectIndex = 0;
        reconnectSession(from);
    }

    @Override
    public final void attachSurface(XYSurfaceView xyMainView) {
        LogUtils.info("onStart......");
        sessionId = sessionInfo.playUrl;
        surfaceView = xyMainView;
        xyMainView.setOnSurfaceCallback(player.surfaceCallback);
        player.createRtcInstance(sessionInfo.sid);
        requester.sendLocalSdp(sessionId, 1, "");
    }

    /**
     * Synchronized, so concurrent callers run one at a time over the shared counters. Calls at
     * t=1000 ms and then t=2500 ms give diff 1500, so the second returns before counting. The 11th
     * call that gets through raises the index to 11, reports error 100108 and then destroys the
     * session. onError runs before destroy, so that error is still forwarded to the listener.
     */
    public final synchronized void reconnectSession(String from) {
        LogUtils.debug("reconnectSession: from : " + from);

        Activity activity = this.activity;
        if (activity == null || activity.isFinishing()) {
            return;
        }

        long curReconnectTime = System.currentTimeMillis();
        long diff = curReconnectTime - lastReconnectTime;
        // A throttled call returns before reconnectIndex is incremented, so it does not use up an
        // attempt.
        if (diff < 3000) {
            LogUtils.error("reconnectSession: curReconnectTime - lastReconnectTime < 3000ms");
            return;
        }

        reconnectIndex++;
        LogUtils.debug(Strings.builderOf("reconnectSession index = ").append(reconnectIndex).toString());
        if (reconnectIndex > 10) {
            LogUtils.info("reconnectSession: reconnIndex > 10");
            // The cap is only enforced while a requester exists; either way the call returns here.
            if (requester != null) {
                onError(100108, "reconnect over max times : 10");
                destroy("reconnectSession: reconnIndex > 10");
            }
            return;
        }
        // The timestamp is recorded before the network and reconnecting check. Calls that return there
        // still count and still throttle later calls.
        lastReconnectTime = curReconnectTime;

        if (!sessionInfo.networkAvailable || reconnecting) {
            return;
        }

        SessionRequester requester = this.requester;
        if (requester != null) {
            // Marks the requester disconnected and destroys the player before event 100010 and the
            // new request. The new request uses the sid stored in preferences.
            requester.setConnected(false);
            PlayerManager player = this.player;
            if (player != null) {
                player.onDestroy();
            }
            LogUtils.warn("reconnectSession");
            onEvent(100010, "");
            long sid = PrefUtils.getLong("key_sid");
            requester.reconnectSession(sid);
        }

    }

    @Override
    public final void init() {
        SessionRequester requester = this.requester;
        if (requester != null) {
            requester.applySession();
        }
    }
}
