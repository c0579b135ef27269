/*
 * Drives one cloud streaming session on top of TcrSdk and relays its state to a StateListener. The
 * calls must come in order: the constructor initializes the SDK, configure stores the activity,
 * container, URLs, listener and timeouts, and initTcr builds the session and render view. The
 * session's STATE_INITED offer is wrapped, Base64-encoded and posted to the play URL. SdpCallback
 * hands the reply to parseSessionResponse, which starts the session with the remote SDP. On
 * connect the manager binds touch input, opens the custom data channel and starts a 5-second
 * heartbeat. onDestroy closes the server session and releases the SDK objects once per initTcr.
 */
package com.pelnevia.m1.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.api.data.StatsInfo;
import com.tencent.tcr.sdk.api.data.VideoStreamConfig;
import com.tencent.tcr.sdk.api.view.MobileTouchListener;
import com.tencent.tcr.sdk.api.view.PcClickListener;
import com.tencent.tcr.sdk.api.view.PcTouchListener;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.pelnevia.baselib.ResultCallback;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.baselib.utils.PrefUtils;
import com.pelnevia.m1.base.http.HttpClient;
import com.pelnevia.m1.base.task.CallbackTask;
import com.pelnevia.m1.base.task.TaskCallback;
import com.pelnevia.m1.base.task.TimerManager;
import com.pelnevia.m1.config.SessionListener;
import com.pelnevia.m1.data.CloudSessionUrls;
import com.pelnevia.m1.utils.ApiUtils;
import com.pelnevia.m1.utils.SafeJsonUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * TcrSession 管理类
 */
public class TcrManager {

    /**
     * Runs the close, query and SDP posts off the calling thread. Heartbeats run on TimerManager's
     * Timer instead.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Idle threshold in milliseconds. It is read only when initTcr builds the session config, so
     * configure must run first for server values to apply.
     */
    public long idleThreshold = 60 * 1000;
    /**
     * Connect timeout in milliseconds, also read only by initTcr.
     */
    public long connectTimeout = 25 * 1000;
    /**
     * Id of the custom data channel opened after connecting. configure overwrites it.
     */
    private int channelId = 10000;
    /**
     * 1 selects mobile touch handling and 2 selects PC touch and click handling. configure picks 1
     * only when the session's platformType is "android".
     */
    private int platformType = 1;
    /**
     * Copied from sessionInfo.sid by configure. It is used in the close body and in the heartbeat
     * URL.
     */
    private long sessionId;
    /**
     * Set by onDestroy and cleared by initTcr.
     */
    private boolean isDestroyed;
    /**
     * Set by onDestroy from its type and cleared on STATE_CONNECTED. On STATE_CLOSED it decides
     * between reporting 100012 at once and querying the server a second later.
     */
    private boolean stopBySdk = false; // 会话是否由 SDK 内部停止
    private ScreenConfig screenConfig;
    private VideoStreamConfig videoStreamConfig;
    /**
     * Both flags stay true once set, so updateRotation acts only after each config has arrived at
     * least once.
     */
    private boolean screenConfigChanged = false;
    private boolean videoConfigChanged = false;
    private Activity activity;
    private FrameLayout container;
    private TcrSession session;
    private TcrRenderView renderView;
    private CustomDataChannel dataChannel;
    private StateListener listener;
    private CloudSessionUrls sessionInfo;

    /**
     * Receives the session's events; cases not listed are ignored. listener is checked before each
     * use, but activity must already be set by configure when these events arrive.
     */
    private final TcrSession.Observer observer = new TcrSession.Observer() {
        @Override
        public void onEvent(TcrSession.Event event, Object data) {
            LogUtils.debug("TcrSession onEvent:" + event);
            switch (event) {
                case STATE_INITED:
                    reportEvent("state_inited", "");
                    // data carries the local offer SDP here. It goes to the server, and the
                    // server's answer later reaches startServerSession.
                    requestServerSession((String) data);
                    break;
                case STATE_CONNECTED:
                    reportEvent("state_connected", "");
                    // Clearing the flag means a later close not started through the idle or user
                    // stop triggers the server query.
                    stopBySdk = false;
                    if (listener != null) {
                        listener.onEvent(100006, "");
                    }
                    // Touch listeners attach to a view, so binding is posted to the UI thread. The
                    // channel and heartbeat start right away.
                    activity.runOnUiThread(this::bindTouch);
                    createDataChannel();
                    startHeartbeat();
                    break;
                case STATE_RECONNECTING:
                    reportEvent("state_reconnecting", "");
                    if (listener != null) {
                        listener.onEvent(100005, "");
                    }
                    break;
                case STATE_CLOSED:
                    reportEvent("state_closed", "");
                    if (listener != null) {
                        String reason = "";
                        if (data != null) {
                            reason = data.toString();
                        }
                        LogUtils.debug("isSdkInnerStopGame = " + stopBySdk);
                        // Example: onDestroy("XYTcrManager") sets the flag, so the close reports
                        // 100012 with the reason. onDestroy with any other type, or a close from
                        // elsewhere, waits 1000 ms. Then querySessionDelayed asks the server and
                        // CloseStreamCallback reports the outcome.
                        if (stopBySdk) {
                            listener.onEvent(100012, reason);
                        } else {
                            mainHandler.postDelayed(this::querySessionDelayed, 1000);
                        }
                    }

                    break;
                case SCREEN_CONFIG_CHANGE:
                    // Orientation is applied before the flag is set and the rotation recomputed,
                    // so both follow the same screenConfig.
                    screenConfig = (ScreenConfig) data;
                    updateOrientation();
                    screenConfigChanged = true;
                    updateRotation();
                    break;
                case VIDEO_STREAM_CONFIG_CHANGED:
                    videoStreamConfig = (VideoStreamConfig) data;
                    videoConfigChanged = true;
                    updateRotation();
                    break;
                case CLIENT_IDLE:
                    reportEvent("client_idle", "");
                    // The stop runs on the UI thread with the "XYTcrManager" type, so it counts as
                    // an SDK stop. The listener also gets 100014 with the event data as text.
                    activity.runOnUiThread(this::stopOnUi);
                    if (listener != null) {
                        String msg = "";
                        if (data != null) {
                            msg = data.toString();
                        }
                        listener.onEvent(100014, msg);
                    }
                    break;
                case CLIENT_STATS:
                    // The four stats are sent to the listener as one JSON string keyed fps, rtt,
                    // bitrate and packetLost.
                    StatsInfo statsInfo = (StatsInfo) data;
                    try {
                        JSONObject stats = new JSONObject();
                        stats.put("fps", statsInfo.fps);
                        stats.put("rtt", statsInfo.rtt);
                        stats.put("bitrate", statsInfo.bitrate);
                        stats.put("packetLost", statsInfo.packetLost);
                        LogUtils.debug("CLIENT_STATS:" + stats);
                        if (listener != null) {
                            listener.onEvent(100008, stats.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        private void bindTouch() {
            applyTouchListener(session, renderView, platformType);
        }

        // Runs on the main thread after the 1000 ms delay. The query itself is then handed to the
        // executor.
        private void querySessionDelayed() {
            // sid is the same value that configure stores in sessionId.
            querySessionRequest(sessionInfo.sid);
        }

        private void stopOnUi() {
            onDestroy("XYTcrManager");
        }
    };
    /**
     * Used only to delay the post-close session query by one second on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TcrManager(Application application, String licence, ResultCallback<Void> callback) {
        // SDK init failures reach callback.onError as 100102, with the SDK's code and message
        // folded into the text. Success passes null to onSuccess.
        TcrSdk.getInstance().init(application, licence, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                LogUtils.debug("tcr manager init success");
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(100102, "code:" + code + ";msg:" + msg);
            }
        });
    }

    StateListener getListener() {
        return listener;
    }

    /**
     * Mode 1 binds the mobile touch listener. Mode 2 binds a PC touch listener, calls
     * setZoomRatio(1, 5) on its zoom handler and adds a short-click listener. Any other value
     * binds nothing.
     */
    private static void applyTouchListener(TcrSession session, TcrRenderView renderView, int platformType) {
        switch (platformType) {
            case 1:
                renderView.setOnTouchListener(new MobileTouchListener(session));
                break;
            case 2:
                PcTouchListener pcTouchListener = new PcTouchListener(session);
                pcTouchListener.getZoomHandler().setZoomRatio(1, 5);
                renderView.setOnTouchListener(pcTouchListener);
                pcTouchListener.setShortClickListener(new PcClickListener(session));
                break;
        }
    }

    /**
     * 创建自定义数据通道
     */
    private void createDataChannel() {
        LogUtils.debug("tcrManager: createCustomDataChannel");
        // The channel id comes from configure. Connect, error and message events are forwarded
        // only while a listener is set.
        dataChannel = session.createCustomDataChannel(channelId, new CustomDataChannel.Observer() {
            @Override
            public void onConnected(int channelId) {
                if (listener != null) {
                    listener.onConnected(channelId);
                }
            }

            @Override
            public void onError(int channelId, int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onChannelError(channelId, errorCode, errorMsg);
                }
            }

            @Override
            public void onMessage(int channelId, ByteBuffer data) {
                if (listener != null) {
                    // decode reads the buffer's remaining bytes as UTF-8, and the + "" turns the
                    // resulting CharBuffer into a String.
                    listener.onChannelMessage(channelId, StandardCharsets.UTF_8.decode(data) + "");
                }
            }
        });
    }

    /** 关闭服务端会话 */
    private void sendCloseSession(String url, JSONObject params) {
        // Every server request carries the session token as its X-Token header.
        HttpClient.post(url, SafeJsonUtils.buildTokenHeader(sessionInfo.token), params.toString(), new CloseSessionCallback(this));
    }

    private void queryCloseSession(JSONObject params, long sesId) {
        // The query goes to the query URL. CloseStreamCallback judges the reply and uses sesId
        // only in its error log.
        HttpClient.post(sessionInfo.getQueryUrl(), SafeJsonUtils.buildTokenHeader(sessionInfo.token), params.toString(), new CloseStreamCallback(this, sesId));
    }

    private void requestSdp(String url, String sdpParam) {
        HttpClient.post(url, SafeJsonUtils.buildTokenHeader(sessionInfo.token), sdpParam, new SdpCallback(this));
    }

    /**
     * The signature matches TaskCallback<Void> so the method can be scheduled. The body is empty
     * because the session id travels in the URL.
     */
    private void sendHeartbeat(Void ignored) {
        HttpClient.post(sessionInfo.getHeartbeatUrl(sessionId + ""), SafeJsonUtils.buildTokenHeader(sessionInfo.token), "", new HeartbeatCallback(this));
    }

    /**
     * type names the reply kind; only 3, the SDP answer, goes past the code checks. Code 103401
     * becomes event 100015, any other non-zero code becomes error 100109, and code 0 passes
     * data.sdp to startServerSession. listener must be set.
     */
    void parseSessionResponse(int type, String result) {
        try {
            JSONObject response = new JSONObject(result);
            int errCode = ApiUtils.getCode(response);
            String errMsg = ApiUtils.getMsg(response);
            if (errCode == 103401) {
                listener.onEvent(100015, errMsg);
                return;
            }
            if (errCode != 0) {
                listener.onError(100109, "code:" + errCode + ";msg:" + errMsg);
                return;
            }
            if (type == 3) {
                // A missing sdp key yields an empty string from optString, and that string still
                // goes to startServerSession.
                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj != null) {
                    String sdpInResp = dataObj.optString("sdp");
                    startServerSession(sdpInResp);
                } else {
                    listener.onError(100109, "parseSdpResponse -> dataObj is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Parse failures, and any exception thrown inside startServerSession, are also
            // reported as 100109.
            listener.onError(100109, e.getMessage());
        }
    }

    /**
     * 检查会话状态
     *
     * @param sesId 会话 id
     */
    private void querySessionRequest(long sesId) {
        LogUtils.info("tcrManager: querySession:" + sesId);
        JSONObject body = new JSONObject();
        try {
            body.put("sid", sesId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The body is built on the calling thread. The pool thread only sends it.
        executor.execute(() -> queryCloseSession(body, sesId));
    }

    /**
     * 启动服务端会话
     *
     * @param sdp sdp
     */
    private void requestServerSession(String sdp) {
        LogUtils.debug("tcrManager: requestServerSession");
        //offer扔给服务器申请SDP
        JSONObject request = new JSONObject();
        // The offer goes into a JSON envelope with sdpType 3. The whole envelope is Base64-encoded
        // to form the request body, and SdpCallback handles the reply.
        try {
            request.put("code", 0);
            request.put("msg", "");
            request.put("playToken", "");
            request.put("sdp", sdp);
            request.put("sdpType", 3);
            String finalUrl = sessionInfo.playUrl;
            final String sdpParam = ApiUtils.encodeBase64(request.toString());
            executor.execute(() -> requestSdp(finalUrl, sdpParam));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only the heartbeat timer. closeSession additionally calls cancelAll on TimerManager.
     */
    void cancelHeartbeat() {
        TimerManager.getInstance().cancelHeartbeatTimer();
    }

    // 更新屏幕方向
    private void updateOrientation() {
        // Only "portrait" and "landscape" change the activity. Any other orientation value leaves
        // it as it is.
        if (screenConfig == null) {
            return;
        }
        LogUtils.verbose("updateOrientation:" + screenConfig.orientation);
        if (screenConfig.orientation.equals("portrait")) {
            ApiUtils.setActivityOrientation(activity, false);
        } else if (screenConfig.orientation.equals("landscape")) {
            ApiUtils.setActivityOrientation(activity, true);
        }
    }

    // 根据视频流宽高与屏幕方向更新画面旋转
    private void updateRotation() {
        // Example: a 1920×1080 stream, wider than tall, on a "portrait" screen rotates 90 degrees.
        // A 1080×1920 stream on a "landscape" screen rotates 270. Every other pairing uses 0, and
        // equal width and height take the taller-stream branch.
        if (videoStreamConfig == null) {
            return;
        }
        // If only one config has arrived, this just logs. The other change event calls back here
        // later.
        if (screenConfigChanged && videoConfigChanged) {
            if (videoStreamConfig.width > videoStreamConfig.height) {
                if (screenConfig.orientation.equals("portrait")) {
                    renderView.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_90);
                } else {
                    renderView.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_0);
                }
            } else {
                if (screenConfig.orientation.equals("landscape")) {
                    renderView.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_270);
                } else {
                    renderView.setVideoRotation(TcrRenderView.VideoRotation.ROTATION_0);
                }
            }
        } else {
            LogUtils.debug("updateRotation failed,mScreenConfigChanged=" + screenConfigChanged + "  mVideoStreamConfigChanged=" + videoConfigChanged);
        }
    }

    /*====================外部方法=========================*/
    public void initTcr() {
        // configure must have run: activity and container are used below, and both timeouts are
        // read now. reportEvent skips silently if sessionInfo is still null.
        reportEvent("init_tcr", "");
        // Re-arms onDestroy so this new session can be closed and released once.
        isDestroyed = false;
        LogUtils.debug("tcr noOpsTime：" + idleThreshold);
        TcrSessionConfig config = TcrSessionConfig.builder()
                .connectTimeout(connectTimeout)
                .idleThreshold(idleThreshold)
                .observer(observer)
                .build();

        // The session's STATE_INITED event, delivered through observer, starts the SDP exchange.
        session = TcrSdk.getInstance().createTcrSession(config);
        if (session == null) {
            LogUtils.error("init mTcrSession null");
            if (listener != null) {
                listener.onError(100112, "initTcr() mTcrSession null");
            }
            return;
        }
        renderView = TcrSdk.getInstance().createTcrRenderView(activity, session, TcrRenderView.TcrRenderViewType.SURFACE);
        if (renderView == null) {
            LogUtils.error("mRenderView = null， 创建TcrRenderView失败");
            if (listener != null) {
                listener.onError(100112, "create renderView error, RenderView is null");
            }
            return;
        }
        session.setRenderView(renderView);
        // The view joins the container only when both the session and the view were created. On
        // either failure nothing is added and error 100112 is sent.
        container.addView(renderView);
    }

    public void onDestroy(String type) {
        LogUtils.debug("XYTcrManager.onDestroy():" + sessionId + "; type = " + type + "; isDestroyed = " + isDestroyed);

        try {
            // Only the "XYTcrManager" type, which the idle stop uses, marks the stop as SDK-made.
            // The flag update and the heartbeat cancel run on every call, even after destruction.
            boolean isCloseByUser = "XYTcrManager".equals(type);
            stopBySdk = isCloseByUser;
            cancelHeartbeat();

            // Later calls stop here, so closing and releasing happen once per initTcr.
            if (isDestroyed) {
                return;
            }

            isDestroyed = true;
            // closeSession runs before the SDK objects are released. It posts the close request,
            // calls PrefUtils.clear and cancels all TimerManager timers.
            closeSession();

            if (session != null) {
                session.release();
            }
            if (renderView != null) {
                renderView.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停流式传输
     */
    public void pauseStreaming() {
        // Before initTcr there is no session to pause, but reportEvent still runs.
        LogUtils.debug("tcrManager: pauseStreaming");
        reportEvent("pause_streaming", "");
        if (session != null) {
            session.pauseStreaming();
        }
    }

    /**
     * Does nothing until configure sets sessionInfo. Events carry the session's sid, uid, tid and
     * token. Of the reporter's callbacks, only onEvent reaches the listener; the others are
     * dropped.
     */
    public void reportEvent(String eventType, String eventFrom) {
        if (sessionInfo == null) {
            return;
        }
        EventReporter eventReporter = EventReporter.getInstance();
        eventReporter.reportEvent(sessionInfo.sid, 0,
                eventType, sessionInfo.uid, sessionInfo.tid,
                "", eventFrom, sessionInfo.token, sessionInfo.getQualityEventUrl(),
                new SessionListener() {
                    @Override
                    public void onInService() {
                    }

                    @Override
                    public void onRemoteSdp(String msg) {

                    }

                    @Override
                    public void onError(int status, boolean isLoading, String msg) {

                    }

                    @Override
                    public void onEvent(int errorCode, String errMsg) {
                        if (listener != null) {
                            listener.onEvent(errorCode, errMsg);
                        }
                    }
                });
    }

    /**
     * 恢复流式传输
     */
    public void resumeStreaming() {
        LogUtils.debug("tcrManager: resumeStreaming");
        reportEvent("resume_streaming", "");
        if (session != null) {
            session.resumeStreaming();
        }
    }

    /**
     * 设置成员变量
     */
    public void configure(Activity activity, FrameLayout container, CloudSessionUrls sessionInfo, int channelId, StateListener listener) {
        this.activity = activity;
        this.container = container;
        this.sessionInfo = sessionInfo;
        this.sessionId = this.sessionInfo.sid;
        // Any other platformType, including null, selects PC mode.
        platformType = "android".equals(this.sessionInfo.platformType) ? 1 : 2;
        this.channelId = channelId;
        // Example: noInputTimeoutS 120 gives an idleThreshold of 120000 ms. Zero or a negative
        // value keeps the current value, 60000 by default. Multiplying by 1_000L keeps the product
        // a long.
        if (this.sessionInfo.noInputTimeoutS > 0) {
            idleThreshold = this.sessionInfo.noInputTimeoutS * 1_000L;
        }
        if (this.sessionInfo.connectTimeoutMs > 0) {
            // Used unchanged, so connectTimeoutMs needs to be in milliseconds like the 25 * 1000
            // default.
            connectTimeout = this.sessionInfo.connectTimeoutMs;
        }
        this.listener = listener;
    }

    public void setScaleType(int type) {
        LogUtils.debug("tcrManager:setScaleType：type = " + type);
        reportEvent("set_scaletype", "type = " + type);
        // This does nothing before initTcr has created the view. Types other than 1 to 3 are
        // ignored.
        if (renderView == null) return;
        if (1 == type) {
            // 填充屏幕
            renderView.setVideoScaleType(TcrRenderView.ScaleType.SCALE_ASPECT_FILL);
        } else if (2 == type) {
            // 窄边顶边
            renderView.setVideoScaleType(TcrRenderView.ScaleType.SCALE_ASPECT_CROP);
        } else if (3 == type) {
            // 窄边居中
            renderView.setVideoScaleType(TcrRenderView.ScaleType.SCALE_ASPECT_FIT);
        }
    }

    /**
     * 启动服务端会话
     *
     * @param sdp sdp
     */
    public void startServerSession(String sdp) {
        // initTcr must have created the session. The argument is the remote SDP returned by the
        // server.
        boolean success = session.start(sdp);
        // The start result is logged and reported as the start_render event. false becomes error
        // 100110.
        LogUtils.info("startServerSession:" + success);
        reportEvent("start_render", "start-serversession:" + success);
        if (!success) {
            if (listener != null) {
                listener.onError(100110, "start session failed");
            }
        }
    }

    /**
     * 启动手机端定时任务。
     */
    public void startHeartbeat() {
        // Any earlier heartbeat timer is cancelled first, so repeated STATE_CONNECTED events leave
        // one timer. The first beat runs at once and then every 5000 ms.
        TimerManager timerManager = TimerManager.getInstance();
        TaskCallback<Void> heartbeatTask = this::sendHeartbeat;
        timerManager.cancelHeartbeatTimer();
        // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule new tasks.
        timerManager.heartbeatTimer = new Timer();
        timerManager.heartbeatTimer.schedule(new CallbackTask<>(heartbeatTask), 0L, 5000L);
    }

    /**
     * 上报服务端会话关闭
     */
    public void closeSession() {
        // The post runs on the executor, so this returns before the server replies.
        // CloseSessionCallback only logs the result.
        LogUtils.debug("XYTcrManager: closeSession:" + sessionId);
        reportEvent("close_session", "");
        JSONObject body = new JSONObject();
        try {
            body.put("sid", sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The URL is read here on the calling thread, before the task is queued.
        String closeUrl = sessionInfo.getCloseUrl();
        executor.execute(() -> sendCloseSession(closeUrl, body));
        // These run right after the close is queued, without waiting for its reply.
        PrefUtils.clear();
        TimerManager.getInstance().cancelAll();
    }
}
