/*
 * Passes the server's answer to the SDP request to TcrManager.parseSessionResponse with type 3.
 * When the reply is empty or the request fails, it reports error 100109 instead.
 */
package com.pelnevia.m1.sdk;

import android.text.TextUtils;

import com.pelnevia.baselib.ResultCallback;

class SdpCallback implements ResultCallback<String> {

    private final TcrManager manager;

    public SdpCallback(TcrManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String response) {
        // TextUtils.isEmpty also treats null as empty.
        if (!TextUtils.isEmpty(response)) {
            manager.parseSessionResponse(3, response);
        } else {
            manager.getListener().onError(100109, "request sdp error, sdpType = 3; result is null or empty");
        }
    }

    @Override
    public void onError(int code, String msg) {
        manager.getListener().onError(100109, "request sdp error, sdpType = 3; code = " + code + "; msg = " + msg);
    }
}
