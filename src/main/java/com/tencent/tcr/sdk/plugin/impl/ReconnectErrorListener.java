package com.tencent.tcr.sdk.plugin.impl;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.component.utils.LogUtils;

public class ReconnectErrorListener implements Response.ErrorListener {

    public final TcrSessionImpl session;

    public ReconnectErrorListener(TcrSessionImpl session) {
        this.session = session;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.warn("TcrSessionImpl", "requestReconnect() onErrorResponse() error=" + error);
        // A failed reconnect request returns a still reconnecting session to PENDING_RECONNECT,
        // so the next ReconnectChecker run can try again; a stopped session stays CLOSED.
        synchronized (session.stopLock) {
            if (session.state == TcrSessionImpl.State.RECONNECTING) {
                session.state = TcrSessionImpl.State.PENDING_RECONNECT;
            }
        }
    }
}
