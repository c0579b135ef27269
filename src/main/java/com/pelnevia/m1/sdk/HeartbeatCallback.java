/*
 * Checks each heartbeat reply that TcrManager posts every 5000 ms. It forwards only code 103401,
 * with the server's message, as listener event 100015. All other replies and transport errors are
 * just logged.
 */
package com.pelnevia.m1.sdk;

import com.pelnevia.baselib.ResultCallback;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.m1.utils.ApiUtils;

import org.json.JSONObject;

class HeartbeatCallback implements ResultCallback<String> {

    private final TcrManager manager;

    public HeartbeatCallback(TcrManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String result) {
        LogUtils.debug("startSessionHeartTimerTask:" + result);
        if (result == null) return;
        try {
            JSONObject response = new JSONObject(result);
            int errCode = ApiUtils.getCode(response);
            // Code 0 and every other code return quietly. This callback never cancels the
            // heartbeat timer, so beats keep running.
            if (errCode != 103401) {
                return;
            }
            String errMsg = ApiUtils.getMsg(response);
            manager.getListener().onEvent(100015, errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int code, String msg) {
        // 心跳失败不回调报错
        LogUtils.error("SessionHeartTimer error code = " + code + ";message = " + msg);
    }
}
