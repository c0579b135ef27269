package com.tencent.tcr.sdk.plugin.impl;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.component.utils.LogUtils;

public class ReconnectJetsonErrorListener implements Response.ErrorListener {

    public final TcrSessionImpl session;

    public ReconnectJetsonErrorListener(TcrSessionImpl session) {
        this.session = session;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.warn("TcrSessionImpl", "requestReconnectJetson() onErrorResponse() " +
                "error=" + error);
        // A request error puts a still reconnecting session back into PENDING_RECONNECT for
        // ReconnectChecker to retry, and leaves a stopped one CLOSED; onReconnectFailure is not
        // called.
        synchronized (session.stopLock) {
            if (session.state == TcrSessionImpl.State.RECONNECTING) {
                session.state = TcrSessionImpl.State.PENDING_RECONNECT;
            }
        }
    }
}
