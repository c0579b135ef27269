/*
 * Handles the reply to the session-state query that TcrManager sends when the stream closes
 * without an SDK-side stop. It stops the heartbeat first, then maps the reply to one listener
 * event. A server code of 103401 sends 100015 carrying the full response. Every other path,
 * including errors, sends 100013 with an empty message.
 */
package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.ResultCallback;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.m1.utils.ApiUtils;

import org.json.JSONObject;

class CloseStreamCallback implements ResultCallback<String> {

    private final TcrManager manager;
    private final long sessionId;

    public CloseStreamCallback(TcrManager manager, long sessionId) {
        this.manager = manager;
        this.sessionId = sessionId;
    }

    @Override
    public void onSuccess(String response) {
        LogUtils.debug("receive stream close event, querySession:" + response);
        // The heartbeat is cancelled on every reply, before parsing, so even a null or unreadable
        // response stops it.
        this.manager.cancelHeartbeat();
        if (response != null) {
            try {
                JSONObject resp = new JSONObject(response);
                int errCode = ApiUtils.getCode(resp);
                if (errCode == 0) {
                    JSONObject dataObj = ApiUtils.getData(resp);
                    if (dataObj != null) {
                        String applyStatus = dataObj.optString("applyStatus");
                        // Only these two states return early. Any other status, a non-zero code
                        // other than 103401, or a parse failure falls through to the same 100013
                        // event below. So the outcome differs only for 103401.
                        if ("finished".equals(applyStatus) || "error".equals(applyStatus)) {
                            StateListener listener = this.manager.getListener();
                            if (listener != null) {
                                listener.onEvent(100013, "");
                            }
                            return;
                        }
                    }
                } else if (errCode == 103401) {
                    StateListener listener = this.manager.getListener();
                    if (listener != null) {
                        listener.onEvent(100015, response);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is the shared fallback for null, unparsed or unmatched replies.
        StateListener listener = this.manager.getListener();
        if (listener != null) {
            listener.onEvent(100013, "");
        }
    }

    @Override
    public void onError(int code, String msg) {
        LogUtils.error("close-stream, querySession error: sid = " + sessionId + ";errCode = " + code + ";msg = " + msg);
        // A failed query still reports the close as 100013, so the listener hears about the close
        // either way.
        StateListener listener = this.manager.getListener();
        if (listener != null) {
            listener.onEvent(100013, "");
        }
    }
}
