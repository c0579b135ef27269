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
        // A request error puts the session back into PENDING_RECONNECT for ReconnectChecker to
        // retry; onReconnectFailure is not called.
        session.state = TcrSessionImpl.State.PENDING_RECONNECT;
    }
}
