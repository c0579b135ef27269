package com.tencent.tcr.sdk.plugin.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder of the low-fps detector state shared through Holder.INSTANCE. It has no logic, so
 * callers keep currentFps, entries and paused consistent.
 */
public class StatsWindow {
    public final List<Entry> entries = new ArrayList<>();
    public long currentFps;
    public long lastCheckTime = 0L;
    public boolean enabled = true;
    public boolean paused = false;

    public static class Entry {
        public int fpsThreshold;
        public int durationSeconds;
        public int lowFpsSeconds;
        public Listener listener;

        public Entry(int fpsThreshold, int durationSeconds, int lowFpsSeconds, Listener listener) {
            this.fpsThreshold = fpsThreshold;
            this.durationSeconds = durationSeconds;
            this.lowFpsSeconds = lowFpsSeconds;
            this.listener = listener;
        }
    }

    public interface Listener {
        void onEvent();
    }

    public static class Holder {
        public static final StatsWindow INSTANCE = new StatsWindow();
    }
}
