package com.tencent.tcr.sdk.plugin.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder of sample state shared through StatsHolder.INSTANCE. It has no logic, so callers
 * keep sum, samples and ready consistent.
 */
public class StatsWindow {
    public final List<Sample> samples = new ArrayList<>();
    public long sum;
    public long lastTimestamp = 0L;
    public boolean enabled = true;
    public boolean ready = false;

    public static class Sample {
        public int startMs;
        public int endMs;
        public int level;
        public Listener listener;

        public Sample(int startMs, int endMs, int level, Listener listener) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.level = level;
            this.listener = listener;
        }
    }

    public interface Listener {
    }

    public static class StatsHolder {
        public static final StatsWindow INSTANCE = new StatsWindow();
    }
}
