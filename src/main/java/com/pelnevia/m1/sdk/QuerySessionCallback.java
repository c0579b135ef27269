/*
 * Receives each poll's query reply and passes any non-null body to SessionRequester.parseResult as
 * source 2.
 */
package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.baselib.ResultCallback;

class QuerySessionCallback implements ResultCallback<String> {

    private final SessionRequester requester;
    private final long sid;

    QuerySessionCallback(SessionRequester requester, long sid) {
        this.requester = requester;
        this.sid = sid;
    }

    @Override
    public void onSuccess(String result) {
        // A null body is ignored and a transport error is only logged, so the poll timer's next
        // tick serves as the retry.
        if (result != null) {
            requester.parseResult(2, result);
        }
    }

    @Override
    public void onError(int errCode, String msg) {
        LogUtils.error("querySession error: sid = " + sid + ";errCode = " + errCode + ";msg = " + msg);
    }
}
