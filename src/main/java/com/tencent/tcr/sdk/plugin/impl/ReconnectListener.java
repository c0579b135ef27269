/*
 * Handles the string reply to a standard reconnect request. After the session's reconnecting-state
 * check, it parses the body into ReconnectResp and requires code 0. It then parses the embedded
 * serverSession and sets its SDP as the remote ANSWER on the session's current peer connection.
 * Unlike the Jetson path, the parsed ServerSession stays local and only its SDP is used. Request
 * errors are handled by ReconnectErrorListener instead.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.text.TextUtils;

import com.android.volley.Response;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.bean.ReconnectResp;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;
import com.tencent.tcr.sdk.plugin.utils.JsonUtils;
import com.tencent.tcr.sdk.plugin.utils.SdpUtils;

import org.twebrtc.SessionDescription;

public class ReconnectListener implements Response.Listener<String> {

    public final TcrSessionImpl session;

    public ReconnectListener(TcrSessionImpl session) {
        this.session = session;
    }

    @Override
    public void onResponse(String response) {
        if (session.checkReconnectingState("requestReconnect() onResponse()")) {
            return;
        }

        // Failures are checked in this order: empty body, JSON parse, nonzero code, serverSession
        // parse. Each calls onReconnectFailure and returns.
        if (TextUtils.isEmpty(response)) {
            // TextUtils.isEmpty treats both null and "" as empty.
            LogUtils.error("TcrSessionImpl", "requestReconnect() onResponse() response is empty.");
            session.onReconnectFailure("requestReconnect() response empty.");
            return;
        }
        LogUtils.info("TcrSessionImpl", "requestReconnect() onResponse() response=" + response);
        // The raw reply is reported before parsing, so a body that later fails to parse is still
        // in the report.
        TcrReporter.Holder.INSTANCE.reportLog("requestReconnect() onResponse() response=" + response);
        ReconnectResp resp = JsonUtils.fromJson(response, ReconnectResp.class, true);

        if (null == resp) {
            LogUtils.warn("TcrSessionImpl", "requestReconnect() onResponse() ReconnectResp fromJson fail.");
            session.onReconnectFailure("requestReconnect() resp=null.");
            return;
        }

        if (resp.code != 0) {
            LogUtils.warn("TcrSessionImpl", "requestReconnect() onResponse() resp.code=" + resp.code);
            session.onReconnectFailure("requestReconnect() resp.code=" + resp.code);
            return;
        }

        // A null from ServerSession.parse counts as failure even though code was 0.
        ServerSession serverSession = ServerSession.parse(resp.serverSession);
        if (null == serverSession) {
            LogUtils.warn("TcrSessionImpl", "requestReconnect() onResponse() serverSession parse fail");
            session.onReconnectFailure("requestReconnect() serverSessionObj=null");
            return;
        }

        // set remote answer
        TcrReporter.Holder.INSTANCE.reportLog("reconnect set remote answer:" +
                SdpUtils.escapeNewlines(serverSession.sdp));
        // The SDP is used as is; a null sdp in a parsed session is not checked here.
        session.peerConnection.setRemoteDescription(
                new SessionDescription(SessionDescription.Type.ANSWER, serverSession.sdp));
    }
}
