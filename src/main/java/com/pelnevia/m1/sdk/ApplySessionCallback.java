/*
 * Receives the apply-session HTTP reply and hands any non-null body to
 * SessionRequester.parseResult as source 1.
 */
package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.ResultCallback;

class ApplySessionCallback implements ResultCallback<String> {
    private final SessionRequester requester;

    ApplySessionCallback(SessionRequester requester) {
        this.requester = requester;
    }

    @Override
    public void onSuccess(String result) {
        // A null body and a transport failure both reach the listener with the flag true, as
        // 100104 and 100105 respectively.
        if (result != null) {
            requester.parseResult(1, result);
        } else {
            requester.getListener().onError(100104, true, "apply session unknow error");
        }
    }

    @Override
    public void onError(int errCode, String errorMsg) {
        requester.getListener().onError(100105, true,
                "applySession io error: code = " + errCode + "; errorMsg = " + errorMsg);
    }
}
