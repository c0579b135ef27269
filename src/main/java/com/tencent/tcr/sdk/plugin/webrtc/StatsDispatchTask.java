/*
 * Queues two stats requests on the client's executor, legacy first and then standard. The same
 * CallMetrics object serves as both the StatsObserver and the stats callback.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import java.util.concurrent.Executor;

public class StatsDispatchTask implements Runnable {
    public final CallMetrics metrics;
    public final PeerConnectionClient client;

    public StatsDispatchTask(CallMetrics metrics, PeerConnectionClient client) {
        this.metrics = metrics;
        this.client = client;
    }

    @Override
    public void run() {
        Executor executor = PeerConnectionClient.executor;
        executor.execute(new GetLegacyStatsTask(client, metrics));
        executor.execute(new GetStatsTask(client, metrics));
    }
}
