package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.baselib.HttpCallback;

/**
 * The outcome is only logged. closeSession has already moved on and does not wait for it.
 */
class CloseSessionCallback implements HttpCallback<String> {
    private final SessionRequester requester;

    CloseSessionCallback(SessionRequester requester) {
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
