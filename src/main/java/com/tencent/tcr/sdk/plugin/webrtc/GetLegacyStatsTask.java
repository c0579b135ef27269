/*
 * Requests stats through the legacy StatsObserver API. The stopped check matters because stopping
 * disposes the peer connection and sets it to null.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import org.twebrtc.StatsObserver;

public class GetLegacyStatsTask implements Runnable {
    public final PeerConnectionClient client;
    public final StatsObserver observer;

    public GetLegacyStatsTask(PeerConnectionClient client, StatsObserver observer) {
        this.client = client;
        this.observer = observer;
    }

    @Override
    public void run() {
        if (!client.hasStopped) {
            client.peerConnection.getStats(observer, null);
        }
    }
}
