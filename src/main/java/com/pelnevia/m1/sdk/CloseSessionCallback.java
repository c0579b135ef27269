package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.ResultCallback;
import com.pelnevia.baselib.utils.LogUtils;

/**
 * The close result is only logged. No listener event is sent on success or failure.
 */
class CloseSessionCallback implements ResultCallback<String> {
    private final TcrManager manager;

    public CloseSessionCallback(TcrManager manager) {
        this.manager = manager;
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
