package com.tencent.tcr.sdk.plugin.webrtc;

import java.util.concurrent.Executor;

/**
 * Queues a legacy stats query and then a standard stats query, both reported to the same
 * CallMetrics. Each is its own task and skips itself once the client has stopped.
 */
public class StatsDispatchTask implements Runnable {
    public final CallMetrics callbacks;
    public final PeerConnectionClient client;

    public StatsDispatchTask(CallMetrics callbacks, PeerConnectionClient client) {
        this.callbacks = callbacks;
        this.client = client;
    }

    @Override
    public void run() {
        Executor executor = PeerConnectionClient.executor;
        executor.execute(new GetLegacyStatsTask(client, callbacks));
        executor.execute(new GetStatsTask(client, callbacks));
    }
}
