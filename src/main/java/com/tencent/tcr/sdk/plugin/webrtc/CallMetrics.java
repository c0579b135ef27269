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
        PlaybackStats playbackStats = stats;
        for (RTCStats rtcStats : report.getStatsMap().values()) {
            Map<String, Object> members = rtcStats.getMembers();
            if ("candidate-pair".equals(rtcStats.type)) {
                playbackStats.bytesReceived = number(members, "bytesReceived");
            } else if ("inbound-rtp".equals(rtcStats.type) && "video".equals(members.get("kind"))) {
                playbackStats.framesReceived = number(members, "framesReceived");
                playbackStats.framesDecoded = number(members, "framesDecoded");
                playbackStats.frameWidth = number(members, "frameWidth");
                playbackStats.frameHeight = number(members, "frameHeight");
                playbackStats.fpsReceived = playbackStats.fpsDecoded = number(members, "framesPerSecond");
                // Without super resolution nothing else measures the shown rate.
                if (!playbackStats.superResolution) {
                    playbackStats.fps = (int) playbackStats.fpsDecoded;
                }
                playbackStats.codecImpl = (String) members.get("decoderImplementation");
                Object mime = members.get("mimeType");
                playbackStats.codec = mime == null ? null : mime.toString().substring(mime.toString().indexOf('/') + 1);
            }
        }
        long start = FirstFrameTimer.Holder.INSTANCE.startTime;
        if (start > 0) {
            playbackStats.playTimeSeconds = (System.currentTimeMillis() - start) / 1000L;
        }
        setChanged();
        notifyObservers(playbackStats);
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
