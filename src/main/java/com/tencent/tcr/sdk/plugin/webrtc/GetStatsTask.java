/*
 * Requests standard RTC stats reports into the given callback. The request is skipped once the
 * client has stopped, because StopTask disposes the peer connection and sets it to null.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import org.twebrtc.RTCStatsCollectorCallback;

public class GetStatsTask implements Runnable {
    public final PeerConnectionClient client;
    public final RTCStatsCollectorCallback callback;

    public GetStatsTask(PeerConnectionClient client, RTCStatsCollectorCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!client.hasStopped) {
            client.peerConnection.getStats(callback);
        }
    }
}
