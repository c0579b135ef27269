/*
 * Receives the reply to an SDP post made by sendLocalSdp and, keeping the sdpType that post used,
 * routes a non-empty body to SessionRequester.onSdpResponse.
 */
package com.pelnevia.m1.sdk;

import android.text.TextUtils;

import com.pelnevia.baselib.ResultCallback;
import com.pelnevia.baselib.utils.Strings;

class SdpRequestCallback implements ResultCallback<String> {

    private final SessionRequester requester;
    private final int sdpType;

    SdpRequestCallback(SessionRequester requester, int sdpType) {
        this.requester = requester;
        this.sdpType = sdpType;
    }

    @Override
    public void onSuccess(String result) {
        // TextUtils.isEmpty rejects both null and an empty body; either case, like a transport
        // error, reaches the listener as 100109 with the sdpType in the message.
        if (!TextUtils.isEmpty(result)) {
            requester.onSdpResponse(sdpType, result);
        } else {
            requester.getListener().onError(100109, true, Strings.builderOf("request sdp error, sdpType = ").append(sdpType).append("; result is null or empty").toString());
        }
    }

    @Override
    public void onError(int code, String msg) {
        requester.getListener().onError(100109, true,
                Strings.builderOf("request sdp error, sdpType = ").append(sdpType).append("; code = ").append(code).append("; msg = ").append(msg).toString());
    }
}
