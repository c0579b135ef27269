/*
 * Drives a cloud session over HTTP: applySession either reconnects with a saved sid or posts a
 * full apply request, and each post runs on a thread pool with a callback that feeds the body back
 * into parseResult tagged with a source number. From applyStatus, parseResult starts polling
 * querySession every 2 seconds, reports an error, or stores the play details in the shared config
 * and preferences and calls onInService. The connected flag set there makes later replies only
 * stop polling. closeSession reports, posts the close, then clears preferences and timers;
 * sendLocalSdp and parseSdpResponse carry the SDP exchange.
 */
package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.CloudConfig;
import com.pelnevia.baselib.utils.DeviceUtils;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SessionRequester {
    /**
     * Supplies the URLs, token and request fields read when building requests, and receives the
     * session details that parseResult writes on success.
     */
    private final CloudSessionUrls config;
    private final SessionListener listener;
    private final CopyOnWriteArrayList<String> pendingTasks;
    /**
     * Set true by parseResult once an in-service reply with sessionInfo arrives; while true,
     * parseResult ignores replies and only stops polling. applySession resets it to false.
     */
    private boolean connected = false;
    /**
     * Counts the query polls of the current schedulePoll loop, which starts it at 0. The tick checks
     * it against 10 before querying.
     */
    private int retryCount;
    /**
     * Makes closeSession run once; reconnectSession clears it so a reconnected session can be
     * closed again.
     */
    private boolean closed;
    /**
     * Every HTTP post is queued here, so callers, timer ticks included, return before the network
     * call completes.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Null arguments are only logged; the object is still built with them.
     */
    public SessionRequester(CloudSessionUrls requestData, SessionListener requestListener) {
        this.pendingTasks = new CopyOnWriteArrayList<>();
        this.retryCount = 0;
        this.closed = false;
        this.config = requestData;
        this.listener = requestListener;
        if (requestData == null) {
            LogUtils.error("XYRequestHelper tempVar is null");
        }
        if (requestListener == null) {
            LogUtils.error("XYRequestHelper mRequestListener is null");
        }
    }

    private void stopPolling() {
        TimerManager.getInstance().cancelPollTimer();
    }

    /**
     * Posts the sid to the reconnection URL; the reply reaches parseResult as source 3, where a
     * preparing status goes to handleReconnectException and other failures map to 100108 in
     * dispatchError instead of polling.
     */
    public void reconnectSession(long sid) {
        closed = false;
        listener.onEvent(100005, "reconnect session :" + sid);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", sid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.debug("reconnectSid: sid = " + sid + ";isAlreadyClose = " + this.closed);
        executor.execute(() -> HttpClient.post(config.getReconnectionUrl(), SafeJsonUtils.buildTokenHeader(config.token), jsonObject.toString(), new ReconnectCallback(this)));
    }

    /**
     * Called by each poll tick; the reply reaches parseResult as source 2, whose errors
     * dispatchError drops, leaving the next tick to try again.
     */
    public void querySession(long sid) {
        LogUtils.info("querySession:" + sid);
        listener.onEvent(100002, "query session :" + sid);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", sid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.execute(() -> HttpClient.post(config.getQueryUrl(), SafeJsonUtils.buildTokenHeader(config.token), jsonObject.toString(), new QuerySessionCallback(this, sid)));
    }

    /**
     * A positive sid saved by an earlier in-service reply switches to reconnectSession; only
     * without one is the apply body built and posted.
     */
    public void applySession() {
        // Cleared first so parseResult does not discard the reply to this request as arriving
        // after a connection.
        this.connected = false;
        long sid = PrefUtils.getLong("key_sid");
        if (sid > 0) {
            LogUtils.debug("执行重连操作");
            reconnectSession(sid);
            return;
        }
        listener.onEvent(100001, "start apply session");
        String devId = DeviceUtils.getDevId();
        Map<String, Object> clientSession = new HashMap<>();
        clientSession.put("devId", devId);
        clientSession.put("screen", DeviceUtils.getScreen(CloudConfig.getAppContext()));
        JSONObject jsonObject = new JSONObject();
        // If any put throws, the catch only prints it and the partly built body is still posted.
        try {
            JSONObject sessionSpec = new JSONObject();
            sessionSpec.put("uid", config.uid);
            sessionSpec.put("sid", 0);
            sessionSpec.put("tid", config.tid);
            sessionSpec.put("ownerSid", 0);
            sessionSpec.put("applyMode", "normal");
            sessionSpec.put("callbackEvtKey", config.callbackEvtKey);
            sessionSpec.put("noInputTimeoutS", config.noInputTimeoutS);
            sessionSpec.put("videoQualityLevel", config.videoQualityLevel);
            sessionSpec.put("demoCheck", config.demoCheck);
            sessionSpec.put("enableControl", false);
            sessionSpec.put("clientSession", new JSONObject(clientSession));
            jsonObject.putOpt("sessionSpec", sessionSpec);
            JSONObject appSpec = new JSONObject();
            appSpec.put("appId", config.applyAppId);
            appSpec.put("startAppParam", "");
            appSpec.put("version", config.appVersion);
            jsonObject.putOpt("appSpec", appSpec);
            JSONObject containerSpec = new JSONObject();
            containerSpec.put("containerType", config.containerType);
            containerSpec.put("regionCode", "");
            containerSpec.put("containerId", config.applyContainerId);
            jsonObject.putOpt("containerSpec", containerSpec);
            JSONObject termSpec = new JSONObject();
            // devId and screen are read back from clientSession so termSpec and clientSession
            // carry the same values.
            termSpec.put("devId", clientSession.get("devId"));
            termSpec.put("clientIp", config.clientIp);
            termSpec.put("netType", config.netType);
            termSpec.put("clientType", 2);
            termSpec.put("clientModel", "");
            termSpec.put("screen", clientSession.get("screen"));
            jsonObject.putOpt("termSpec", termSpec);
            jsonObject.putOpt("extParams", config.extParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String jsonStr = jsonObject.toString();
        LogUtils.info("jsonStr:" + jsonStr);
        executor.execute(() -> HttpClient.post(config.getApplyUrl(), SafeJsonUtils.buildTokenHeader(config.token), jsonStr, new ApplySessionCallback(this)));
        // Reported right after the post is queued, without waiting for the reply, with sid 0 since
        // none is assigned yet.
        reportEvent(0L, 0, "apply-session", config.uid, config.tid, "", "");
    }

    /**
     * Unlike the other failure paths, this passes false as the flag to onError.
     */
    public void handleReconnectException(int errCode, String errMsg) {
        LogUtils.error("handleReconnException: code:" + errCode + ";msg:" + errMsg);
        // Reached from ReconnectCallback on a null or failed reply and from parseResult when a
        // reconnect reply is still preparing.
        listener.onError(errCode, false, "reconnect error: errCode = " + errCode + "; errMsg = " + errMsg);
    }

    /**
     * Source 2 errors are dropped, so a failed poll waits for the next tick. Source 1 maps to
     * 100104, source 3 to 100108, and any other source to 100105. Code 103401 goes to
     * onEvent as 100015 instead.
     */
    private void dispatchError(int source, int errorCode, String message) {
        int sdkErrorCode = 100105;
        if (source == 2) {
            return;
        }
        if (source == 1) {
            sdkErrorCode = 100104;
        } else if (source == 3) {
            sdkErrorCode = 100108;
        }
        // For example, a reconnect reply with code 500 gives onError(100108, true,
        // "code:500;message:..."), while code 103401 gives onEvent(100015, message) instead.
        if (errorCode == 103401) {
            listener.onEvent(100015, message);
        } else {
            listener.onError(sdkErrorCode, true, "code:" + errorCode + ";message:" + message);
        }
    }

    // source: 1 = apply, 2 = query, 3 = reconnect
    synchronized void parseResult(int source, String result) {
        LogUtils.verbose("parse result from : " + source);
        // A reply that comes in after connection, such as a queued poll, only cancels the poll
        // timer.
        if (this.connected) {
            stopPolling();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // msg is what dispatchError reports, while err is used only in the finished and
            // unknown-status errors.
            int errorCode = ApiUtils.getCode(jsonObject);
            String errorMessage = ApiUtils.getMsg(jsonObject);
            String errorDesc = jsonObject.optString("err");
            if (errorCode == 0) {
                JSONObject dataObj = ApiUtils.getData(jsonObject);
                if (dataObj != null) {
                    int sid = dataObj.optInt("sid");
                    String applyStatus = dataObj.optString("applyStatus");
                    LogUtils.debug("dataObj : " + dataObj);
                    // Preparing: an apply reply starts polling with the returned sid, a query
                    // reply returns to wait for the next tick, and a reconnect reply is treated as
                    // a failure.
                    if ("preparing".equals(applyStatus)) {
                        if (source == 1) {
                            schedulePoll(sid);
                            return;
                        } else {
                            if (source == 3) {
                                handleReconnectException(100105, "parseSessionResult error code = " + errorCode + ";msg = " + errorMessage);
                                return;
                            }
                            return;
                        }
                    } else if (!"in-service".equals(applyStatus)) {
                        if (source == 2) {
                            stopPolling();
                        }
                        int statusCode = "finished".equals(applyStatus) ? 100106 : 100107;
                        this.listener.onError(statusCode, true, "code:" + errorCode + ";error:" + errorDesc);
                        return;
                    } else {
                        LogUtils.debug("parseResult:" + result);
                        JSONObject sessionInfo = dataObj.optJSONObject("sessionInfo");
                        if (sessionInfo != null) {
                            // Set before the timer is stopped and the config written, so every
                            // later reply takes the early return above.
                            this.connected = true;
                            stopPolling();
                            config.sid = sid;
                            config.playUrl = sessionInfo.optString("playUrl");
                            config.playToken = sessionInfo.optString("playToken");
                            config.devId = sessionInfo.optString("devId");
                            long tid = sessionInfo.optLong("tid");
                            String uid = sessionInfo.optString("uid");
                            JSONObject appInfo = sessionInfo.optJSONObject("appInfo");
                            if (appInfo != null) {
                                config.appId = appInfo.optInt("appId");
                                config.supportDevices = appInfo.optString("supportDevices");
                            }
                            JSONObject containerInfo = sessionInfo.optJSONObject("containerInfo");
                            if (containerInfo != null) {
                                // playType is read from sessionInfo itself; it and containerId are
                                // set only when containerInfo is present.
                                config.playType = sessionInfo.optInt("playType");
                                config.containerId = containerInfo.optLong("containerId");
                            }
                            // Persisting sid, uid and tid lets a later applySession reconnect and
                            // lets closeSession report and close this session.
                            PrefUtils.edit().putLong("key_sid", sid).putString("key_uid", uid).putLong("key_tid", tid).commit();
                            this.listener.onInService();
                            return;
                        }
                        // An in-service status without sessionInfo is reported as an error, not a
                        // success.
                        dispatchError(source, errorCode, "sessionInfo is null");
                        return;
                    }
                } else {
                    dispatchError(source, errorCode, "session result code is 0 but data is null");
                    return;
                }
            } else {
                dispatchError(source, errorCode, errorMessage);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("parseSessionResult error:" + e.getMessage());
            dispatchError(source, -1, result);
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Delegates to the EventReporter singleton, adding this requester's token, quality event URL
     * and listener.
     */
    public void reportEvent(long sid, int eventCode, String eventType, String uid, long tid, String costMs, String msg) {
        EventReporter reporter = EventReporter.getInstance();
        reporter.reportEvent(sid, eventCode, eventType, uid, tid, costMs, msg,
                config.token, config.getQualityEventUrl(), this.listener);
    }

    /**
     * Entry point for SdpRequestCallback, which forwards only non-empty bodies.
     */
    public void onSdpResponse(int sdpType, String result) {
        parseSdpResponse(sdpType, result);
    }

    public SessionListener getListener() {
        return listener;
    }

    /**
     * Runs a tick at once and then every 2000 ms on a new Timer stored in TimerManager. Each tick
     * queries while retryCount is below 10: queries go out at 0, 2, and so on up to 18 s, and the
     * tick at 20 s finds retryCount 10 and calls onRetryExhausted.
     */
    private void schedulePoll(long sid) {
        TimerManager timer = TimerManager.getInstance();
        TaskCallback<Void> taskCallback = v -> {
            if (this.retryCount >= 10) {
                onRetryExhausted(sid);
                return;
            }
            this.retryCount++;
            this.querySession(sid);
        };
        // Cancelling any earlier poll timer and resetting the counter makes a repeated preparing
        // apply reply restart the loop rather than run two loops.
        timer.cancelPollTimer();
        this.retryCount = 0;
        timer.pollTimer = new Timer();
        long intervalMs = 2000;
        timer.pollTimer.schedule(new CallbackTask<Void>(taskCallback), 0, intervalMs);
    }

    /**
     * Rechecks the count, then stops the timer and reports 100104 with the sid, the same code a
     * null apply reply produces.
     */
    private void onRetryExhausted(long sid) {
        if (this.retryCount >= 10) {
            LogUtils.error("querySession execute maxtimes : 10");
            stopPolling();
            this.listener.onError(100104, true, "sid:" + sid);
        }
    }

    /**
     * 103401 becomes event 100015 and any other nonzero code error 100109. With code 0, only
     * sdpType 1 is handled, passing data.sdp to onRemoteSdp; other types end with no callback.
     */
    private void parseSdpResponse(int sdpType, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = ApiUtils.getCode(jsonObject);
            String msg = ApiUtils.getMsg(jsonObject);
            if (code == 103401) {
                listener.onEvent(100015, msg);
                return;
            }
            if (code != 0) {
                listener.onError(100109, true, "code:" + code + ";msg:" + msg);
                return;
            }
            if (sdpType == 1) {
                JSONObject dataObj = jsonObject.optJSONObject("data");
                if (dataObj != null) {
                    // optString yields an empty string when sdp is missing, and that is still
                    // passed on.
                    String sdp = dataObj.optString("sdp");
                    this.listener.onRemoteSdp(sdp);
                } else {
                    listener.onError(100109, true, "parseSdpResponse -> dataObj is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(100109, true, e.getMessage());
        }
    }

    /**
     * The close-session event is reported from the saved sid, uid and tid even when no sid exists,
     * but the close post, the preference clear and the timer cancel happen only for a positive
     * sid.
     */
    public void closeSession(String reason) {
        if (this.closed) {
            LogUtils.debug("AppRTCEngine.isAlreadyClosed");
            return;
        }
        this.closed = true;
        LogUtils.debug("AppRTCEngine.onDestroy():" + reason);
        long savedSid = PrefUtils.getLong("key_sid");
        reportEvent(savedSid, 0, "close-session", PrefUtils.getString("key_uid"), PrefUtils.getLong("key_tid"), "", "");
        long sid = PrefUtils.getLong("key_sid");
        LogUtils.debug("closeSession:" + sid);
        if (sid <= 0) {
            return;
        }
        // The body is built before PrefUtils.clear runs, so the post, which executes later on the
        // pool, still carries this sid.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", sid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.execute(() -> HttpClient.post(config.getCloseUrl(), SafeJsonUtils.buildTokenHeader(config.token), jsonObject.toString(), new CloseSessionCallback(this)));
        PrefUtils.clear();
        TimerManager.getInstance().cancelAll();
    }

    /**
     * type is used as the request URL; the body is the Base64 encoding of a JSON wrapper holding
     * the SDP and sdpType, and the reply goes through SdpRequestCallback to parseSdpResponse with
     * the same sdpType.
     */
    public void sendLocalSdp(String type, int sdpType, String sdp) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", 0);
            jsonObject.put("msg", "");
            jsonObject.put("playToken", "");
            jsonObject.put("sdp", sdp);
            jsonObject.put("sdpType", sdpType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String encodeSdp = ApiUtils.encodeBase64(jsonObject.toString());
        executor.execute(() -> HttpClient.post(type, SafeJsonUtils.buildTokenHeader(config.token), encodeSdp, new SdpRequestCallback(this, sdpType)));
    }
}
