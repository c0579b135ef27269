package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.ResultCallback;
import com.pelnevia.baselib.utils.LogUtils;

/**
 * The close result is only logged. No listener event is sent on success or failure. closeSession
 * has already moved on and does not wait for it.
 */
class CloseSessionCallback implements ResultCallback<String> {
    private final TcrManager manager;
    private final SessionRequester requester;

    public CloseSessionCallback(TcrManager manager) {
        this.manager = manager;
        this.requester = null;
    }

    CloseSessionCallback(SessionRequester requester) {
        this.manager = null;
        this.requester = requester;
    }

    @Override
    public void onSuccess(String result) {
        LogUtils.debug("closeSession result:" + result);
    }

    @Override
    public void onError(int code, String msg) {
        LogUtils.error("closeSession error code:" + code + ";msg: " + msg);
    }
}
