package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.tcr.sdk.plugin.constant.PlaybackStats;
import com.tencent.tcr.sdk.plugin.impl.FirstFrameTimer;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ScheduledFuture;

import org.twebrtc.RTCStats;
import org.twebrtc.RTCStatsCollectorCallback;
import org.twebrtc.RTCStatsReport;
import org.twebrtc.StatsObserver;
import org.twebrtc.StatsReport;

/**
 * The process-wide stats collector. StatsDispatchTask asks the connection for its legacy report
 * (the round trip of the connection) and then its standard report (transport bytes and the received
 * video); each standard report ends a round, and the observers get the filled PlaybackStats.
 */
public class CallMetrics extends Observable implements StatsObserver, RTCStatsCollectorCallback {

    public static class Holder {
        public static final CallMetrics INSTANCE = new CallMetrics();
    }

    public static CallMetrics getInstance() {
        return Holder.INSTANCE;
    }

    public volatile PlaybackStats stats = new PlaybackStats();
    public volatile ScheduledFuture<?> fetchTask;

    @Override
    public void onComplete(StatsReport[] reports) {
        for (StatsReport report : reports) {
            for (StatsReport.Value value : report.values) {
                if ("googRtt".equals(value.name)) {
                    stats.rawRtt = Long.parseLong(value.value);
                }
            }
        }
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        PlaybackStats s = stats;
        for (RTCStats rtcStats : report.getStatsMap().values()) {
            Map<String, Object> m = rtcStats.getMembers();
            if ("candidate-pair".equals(rtcStats.type)) {
                s.bytesReceived = number(m, "bytesReceived");
            } else if ("inbound-rtp".equals(rtcStats.type) && "video".equals(m.get("kind"))) {
                s.framesReceived = number(m, "framesReceived");
                s.framesDecoded = number(m, "framesDecoded");
                s.frameWidth = number(m, "frameWidth");
                s.frameHeight = number(m, "frameHeight");
                s.fpsReceived = s.fpsDecoded = number(m, "framesPerSecond");
                // Without super resolution nothing else measures the shown rate.
                if (!s.superResolution) {
                    s.fps = (int) s.fpsDecoded;
                }
                s.codecImpl = (String) m.get("decoderImplementation");
                Object mime = m.get("mimeType");
                s.codec = mime == null ? null : mime.toString().substring(mime.toString().indexOf('/') + 1);
            }
        }
        long start = FirstFrameTimer.Holder.INSTANCE.startTime;
        if (start > 0) {
            s.playTimeSeconds = (System.currentTimeMillis() - start) / 1000L;
        }
        setChanged();
        notifyObservers(s);
    }

    private static long number(Map<String, Object> members, String key) {
        Object value = members.get(key);
        return value instanceof Number ? Math.round(((Number) value).doubleValue()) : 0L;
    }

    /**
     * Ends the polling; stats stay readable.
     */
    public void stop() {
        ScheduledFuture<?> task = fetchTask;
        if (task != null) {
            task.cancel(false);
        }
        fetchTask = null;
    }

    /**
     * Ends the polling of a connection that is replaced, so the next one is polled.
     */
    public void reset() {
        stop();
    }
}
