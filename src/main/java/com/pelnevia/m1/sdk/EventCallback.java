/*
 * Handles the HTTP reply to one posted event. A successful body is logged and parsed as JSON, and
 * when ApiUtils.getCode returns 103401 the session listener receives event 100015 with the raw
 * body. An error is only logged with the event code and type. EventReporter creates one callback
 * for each post.
 */
package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.ResultCallback;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.baselib.utils.Strings;
import com.pelnevia.m1.config.SessionListener;
import com.pelnevia.m1.utils.ApiUtils;

import org.json.JSONObject;

class EventCallback implements ResultCallback<String> {
    public final EventReporter owner;
    public final String evtType;
    public final SessionListener listener;
    public final int evtCode;

    public EventCallback(EventReporter owner, String evtType, SessionListener listener, int evtCode) {
        this.owner = owner;
        this.evtType = evtType;
        this.listener = listener;
        this.evtCode = evtCode;
    }

    @Override // com.pelnevia.baselib.ResultCallback
    public void onSuccess(String result) {
        LogUtils.debug(Strings.builderOf("events result : evtType :").append(this.evtType).
                append("; result=").append(result).toString());

        try {
            JSONObject response = new JSONObject(result);
            int code = ApiUtils.getCode(response);
            // A parse failure or a null listener skips the notification. The empty catch below
            // also swallows any exception that the listener itself throws.
            if (code == 103401 && this.listener != null) {
                this.listener.onEvent(100015, result);
            }
        } catch (Exception ignored) {
        }
    }

    @Override // com.pelnevia.baselib.ResultCallback
    public void onError(int code, String error) {
        LogUtils.error(Strings.builderOf("event error : eventCode = ").append(this.evtCode).
                append("; evtType = ").append(this.evtType).append("; code = ").append(code).
                append("; error = ").append(error).toString());
    }
}
