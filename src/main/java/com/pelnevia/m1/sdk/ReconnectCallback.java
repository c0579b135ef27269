/*
 * Receives the reconnect reply and passes a non-null body to SessionRequester.parseResult as
 * source 3.
 */
package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.baselib.ResultCallback;

class ReconnectCallback implements ResultCallback<String> {
    private final SessionRequester requester;

    ReconnectCallback(SessionRequester requester) {
        this.requester = requester;
    }

    @Override
    public void onSuccess(String result) {
        LogUtils.debug("reconnectSid: result = " + result);
        // A null body and a transport error both go to handleReconnectException with 100105, which
        // reports onError with the flag false rather than true.
        if (result != null) {
            requester.parseResult(3, result);
        } else {
            requester.handleReconnectException(100105, "reconnect error result is null");
        }
    }

    @Override
    public void onError(int code, String msg) {
        requester.handleReconnectException(100105, "reconnect IO error code = " + code + "; msg = " + msg);
    }
}
