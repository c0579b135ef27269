/*
 * Reports the outcome of a custom channel's connect request to that channel's observer. A timeout,
 * an unparsable reply or a reply with a non-zero code each end in onError with ERR_CREATE_FAILURE,
 * and only a parsed reply with code 0 ends in onConnected. CustomDataChannelImpl hands it to
 * DataChannelMgr when the channel opens, and the response registry calls at most one of its two
 * methods.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.component.utils.Logger;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.plugin.bean.ConnectResponse;
import com.tencent.tcr.sdk.plugin.utils.JsonUtils;

/**
 * UDP连接回调
 */
public class ConnectCallback implements DataChannelMgr.ResponseListener<Object> {
    public final CustomDataChannelImpl channel;

    public ConnectCallback(CustomDataChannelImpl channel) {
        this.channel = channel;
    }

    @Override
    public void onTimeout() {
        Logger.info("CustomDataChannelImpl", "connect CustomDataChannel " + channel.port + " timeout!");
        channel.observer.onError(channel.port, TcrCode.ERR_CREATE_FAILURE, "create CustomDataChannel timeout.");
    }

    @Override
    public void onResponse(Object request, String data) {
        ConnectResponse resp = JsonUtils.fromJson(data, ConnectResponse.class, true);
        if (resp == null) {
            Logger.error("CustomDataChannelImpl", "requestWebRTCToCloudAppConnection() " +
                    "onResponse() fromJson fail.");
            channel.observer.onError(channel.port, TcrCode.ERR_CREATE_FAILURE, "parse rsp fail");
            return;
        }
        // Any non-zero code counts as failure; for example code 3 is reported with the message
        // "rsp.code=3".
        if (resp.code != 0) {
            Logger.error("CustomDataChannelImpl", "requestWebRTCToCloudAppConnection() " +
                    "onResponse() resp.code=" + resp.code);
            channel.observer.onError(channel.port, TcrCode.ERR_CREATE_FAILURE, "rsp.code=" + resp.code);
            return;
        }
        Logger.info("CustomDataChannelImpl", "requestWebRTCToCloudAppConnection() onResponse() success. mPort=" + channel.port);
        channel.observer.onConnected(channel.port);
    }
}
