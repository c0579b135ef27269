package com.tencent.tcr.sdk.plugin.constant;

/**
 * One round of playback statistics, filled by CallMetrics from the connection's stats reports and by the
 * session (rtt, cpu, gpu, costs). Bitrates are in bits per second, times in milliseconds.
 */
public class PlaybackStats {
    // cloud host load
    public String cpu;
    public String gpu;

    // video stream
    public String codec;
    public String codecImpl;
    public long frameWidth;
    public long frameHeight;
    public long framesReceived;
    public long framesDecoded;
    public long framesDropped;
    public long fpsReceived;
    public long fpsDecoded;
    /** render frame rate, see getRenderFps */
    public int fps;
    public long videoBitrateReceived;
    public long videoBitrateSent;
    public long audioBitrateSent;
    public long bytesReceived;
    public long videoPacketsReceived;
    public long videoPacketsSent;
    public long videoPacketsLost;
    public long audioPacketsSent;
    public long nackCount;
    public long freezeCount;
    /** seconds */
    public double freezeDuration;
    /** seconds frozen within the last 10 s */
    public double freezeLast10s;
    public long jitterBufferMs;
    public long targetDelayMs;
    public long currentDelayMs;
    public long decodeMs;
    public long maxDecodeMs;
    public long renderDelayMs;
    public long minPlayoutDelayMs;
    public long interframeDelayMaxMs;
    public long firstFrameToDecodedMs;

    // network
    public long stunPingRequests;
    public long stunPingResponses;
    /** round trip of the connection itself */
    public long rawRtt;
    /** round trip of the heartbeat on the hb channel */
    public long rtt;
    public long ackCost;
    public long inputDelay;

    // session timing
    public long playTimeSeconds;
    public long connectTimeMs;
    public long firstRenderMs;
    public long firstAudioPacketMs;
    public long firstVideoPacketMs;
    public boolean superResolution;

    public int getRenderFps() {
        return fps;
    }
}
