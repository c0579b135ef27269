package com.pelnevia.m1.base.task;

import java.util.Timer;

/**
 * Holds the SDK's timers: primaryTimer polls the session query, tertiaryTimer sends the TCR
 * heartbeat. A cancelled Timer cannot be scheduled again, so cancelling also clears the field and
 * callers assign a new Timer.
 */
public final class TimerManager {
    private static final TimerManager INSTANCE = new TimerManager();

    public volatile Timer primaryTimer;
    public volatile Timer tertiaryTimer;

    private TimerManager() {
    }

    public static TimerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void cancelPrimaryTimer() {
        if (primaryTimer != null) {
            primaryTimer.cancel();
            primaryTimer = null;
        }
    }

    public synchronized void cancelTertiaryTimer() {
        if (tertiaryTimer != null) {
            tertiaryTimer.cancel();
            tertiaryTimer = null;
        }
    }

    public synchronized void cancelAll() {
        cancelPrimaryTimer();
        cancelTertiaryTimer();
    }
}
