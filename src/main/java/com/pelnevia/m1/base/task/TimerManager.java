package com.pelnevia.m1.base.task;

import java.util.Timer;

/**
 * Holds the SDK's timers: pollTimer polls the session query, heartbeatTimer sends the TCR
 * heartbeat. A cancelled Timer cannot be scheduled again, so cancelling also clears the field and
 * callers assign a new Timer.
 */
public final class TimerManager {
    private static final TimerManager INSTANCE = new TimerManager();

    public volatile Timer pollTimer;
    public volatile Timer heartbeatTimer;

    private TimerManager() {
    }

    public static TimerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void cancelPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    public synchronized void cancelHeartbeatTimer() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    public synchronized void cancelAll() {
        cancelPollTimer();
        cancelHeartbeatTimer();
    }
}
