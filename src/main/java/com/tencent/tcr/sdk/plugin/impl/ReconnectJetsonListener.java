/*
 * Handles the JSON reply to a Jetson reconnect request. After the session's reconnecting-state
 * check, it validates the reply. It stores the remote SDP in the ServerSession it was built with.
 * It then applies that SDP as an ANSWER on the session's current peer connection. Reply failures
 * go through session.onReconnectFailure, while request errors reach ReconnectJetsonErrorListener
 * instead.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.android.volley.Response;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.bean.ReconnectRespJetson;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;
import com.tencent.tcr.sdk.plugin.utils.JsonUtils;
import com.tencent.tcr.sdk.plugin.utils.SdpUtils;

import org.json.JSONObject;
import org.twebrtc.SessionDescription;

public class ReconnectJetsonListener implements Response.Listener<JSONObject> {

    public final TcrSessionImpl session;
    public final ServerSession serverSession;

    public ReconnectJetsonListener(TcrSessionImpl session, ServerSession serverSession) {
        this.session = session;
        this.serverSession = serverSession;
    }

    @Override
    public void onResponse(JSONObject response) {
        // A true result from checkReconnectingState ends handling with no change to the session.
        if (session.checkReconnectingState("requestReconnectJetson() onResponse()")) {
            return;
        }
        // A null body, unparseable JSON and a nonzero errCode each call onReconnectFailure and
        // stop here.
        if (null == response) {
            LogUtils.error("TcrSessionImpl", "requestReconnectJetson() onResponse() response=null");
            session.onReconnectFailure("requestReconnectJetson() onResponse() response=null");
            return;
        }
        LogUtils.info("TcrSessionImpl", "requestReconnectJetson() onResponse() response=" + response);
        // The reply is parsed back from its string form; null means parsing into
        // ReconnectRespJetson failed.
        ReconnectRespJetson resp = JsonUtils.fromJson(response.toString(), ReconnectRespJetson.class, true);

        if (null == resp) {
            LogUtils.error("TcrSessionImpl", "requestReconnectJetson() onResponse() ReconnectRespJetson fromJson fail.");
            session.onReconnectFailure("requestReconnectJetson() onResponse() resp=null");
            return;
        }

        // Zero is the only success value; e.g. errCode=1 is logged and reported as a reconnect
        // failure.
        if (resp.errCode != 0) {
            LogUtils.warn("TcrSessionImpl", "requestReconnectJetson() onResponse() resp.errCode=" + resp.errCode);
            session.onReconnectFailure("requestReconnectJetson() onResponse() resp.errCode=" + resp.errCode);
            return;
        }

        // set remote answer
        serverSession.sdp = resp.remoteSdp.sdp;
        // Here errCode is 0 and resp.remoteSdp was dereferenced without a null check, so a
        // successful reply must carry it. The log copy has newlines escaped to fit one line.
        String msg = "jetson reconnect set remote answer:" + SdpUtils.escapeNewlines(serverSession.sdp);
        LogUtils.debug("TcrSessionImpl[SDP]", msg);
        TcrReporter.Holder.INSTANCE.reportLog(msg);
        // The answer goes to session.peerConnection as it is now, the connection built by the
        // latest ReconnectChecker run.
        session.peerConnection.setRemoteDescription(
                new SessionDescription(SessionDescription.Type.ANSWER, serverSession.sdp));
    }
}
