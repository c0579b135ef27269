/*
 * Copies a PlaybackStats snapshot and a ServerSession into a DebugPanel's text views each time it
 * runs. With a null session it only logs a warning and leaves the panel as it was. Otherwise it
 * adds lines to the general info log and replaces the server, codec, frame and network text in
 * full. It calls setText directly rather than posting, so it has to run on the UI thread, as
 * Android requires for views.
 */
package com.tencent.tcr.sdk.plugin.debug;

import static com.tencent.tcr.sdk.plugin.debug.DebugViewManager.DebugPanel.formatLine;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.constant.PlaybackStats;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DebugViewUpdater implements Runnable {
    public final DebugViewManager.DebugPanel panel;
    public final PlaybackStats stats;
    public final ServerSession session;

    public DebugViewUpdater(
        DebugViewManager.DebugPanel panel,
        PlaybackStats stats,
        ServerSession session) {
        this.panel = panel;
        this.stats = stats;
        this.session = session;
    }

    @Override
    public void run() {
        if (session == null) {
            LogUtils.warn("DebugViewManager", "setSdkTextInternal()serverSession=null");
        } else {
            // Time is value-only, so it prints without its label, and it is not reordered, so it
            // stays above the reordered lines.
            panel.generalInfo.addLine("Time", panel.timeFormat.format(System.currentTimeMillis()), true, false);
            // The reorder flag moves this line after unflagged keys such as Time on every addLine.
            panel.generalInfo.addLine("Client Version:", "3.8.0", false, true);
            panel.generalInfo.addLine("Build Time:", "20230809_1021", false, true);

            // played time split into h:m:s
            long playedSeconds = stats.playTimeSeconds;
            TimeUnit unit = TimeUnit.SECONDS;
            long hours = unit.toHours(playedSeconds);
            // Example: 3725 s gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds,
            // printed "1:2:5" because %d does not zero-pad.
            long minutes = unit.toMinutes(playedSeconds) - unit.toHours(playedSeconds) * 60L;
            long seconds = unit.toSeconds(playedSeconds) - unit.toMinutes(playedSeconds) * 60L;
            // An English locale keeps the decimal point and digits fixed whatever the device
            // locale.
            Locale locale = Locale.ENGLISH;
            panel.generalInfo.addLine("Played:",
                String.format(locale, "%d:%d:%d", hours, minutes, seconds), false, true);

            // Each of these views is rebuilt from scratch every run, with formatLine ending each
            // line.
            panel.serverInfo.setText(formatLine("Server Version: %s", session.serverVersion)
                + formatLine("RequestId: %s", session.requestID)
                + formatLine("ServerIp: %s", session.serverIp)
                + formatLine("OC Ip: %s", session.getOcIp())
                + formatLine("InstanceType: %s", session.instanceType)
                + formatLine("Region: %s", session.region));

            panel.codecInfo.setText(formatLine("Codec: %s", stats.codec)
                + formatLine("CodecImpl: %s", stats.codecImpl)
                + formatLine("Resolution: %s x %s", stats.frameWidth, stats.frameHeight)
                + formatLine("1stAudioPacket/1stVideoPacket: %sms/%sms",
                    stats.firstAudioPacketMs, stats.firstVideoPacketMs)
                + formatLine("connectTime/1stRender: %sms/%sms", stats.connectTimeMs, stats.firstRenderMs));

            // One decimal with the English locale, e.g. 2.36 gives "2.4".
            String freezeDuration = String.format(locale, "%.1f", stats.freezeDuration);
            String freezeLast10s = String.format(locale, "%.1f", stats.freezeLast10s);
            // Dividing by 1024.0 twice forces floating point and scales to the Mbit/s label; e.g.
            // 1572864 becomes 1.5 and 3145728 becomes "3" through numberFormat.
            String videoBitrateReceived = panel.numberFormat.format(stats.videoBitrateReceived / 1024.0 / 1024.0);
            String videoBitrateSent = panel.numberFormat.format(stats.videoBitrateSent / 1024.0 / 1024.0);
            String audioBitrateReceived = panel.numberFormat.format(0L / 1024.0 / 1024.0);
            String audioBitrateSent = panel.numberFormat.format(stats.audioBitrateSent / 1024.0 / 1024.0);
            panel.frameStats.setText(formatLine("Frames: Received/Decode/Drop: %s/%s/%s",
                    stats.framesReceived, stats.framesDecoded, stats.framesDropped)
                + formatLine("Video Packet: Received/Sent/Lost: %s/%s/%s",
                    stats.videoPacketsReceived, stats.videoPacketsSent, stats.videoPacketsLost)
                + formatLine("Audio Packet: Received/Sent/Lost: %s/%s/%s", 0L, stats.audioPacketsSent, 0)
                + formatLine("FreezeCnt/FreezeDuration/FreezeLast10s: %s/%s/%s",
                    stats.freezeCount, freezeDuration, freezeLast10s)
                + formatLine("VideoBitrate(Received): %sMbit/s", videoBitrateReceived)
                + formatLine("VideoBitrate(sent): %sMbit/s", videoBitrateSent)
                + formatLine("AudioBitrate(Received): %sMbit/s", audioBitrateReceived)
                + formatLine("AudioBitrate(Sent): %sMbit/s", audioBitrateSent)
                + formatLine("Fps:Received/Decode/Render: %s/%s/%s",
                    stats.fpsReceived, stats.fpsDecoded, stats.getRenderFps()));

            // Fully replaces the network text with probe counts, jitter buffer, RTT, ack cost,
            // NACKs and delays.
            panel.networkStats.setText(formatLine("Stun Ping(Request/Response): %s/%s",
                    stats.stunPingRequests, stats.stunPingResponses)
                + formatLine("JitterBuffer: %sms", stats.jitterBufferMs)
                + formatLine("RTT: %sms", stats.rtt)
                + formatLine("Gate_RTT: %sms", 0L)
                + formatLine("Baidu_RTT: %sms", 0L)
                + formatLine("Ack Cost: %sms", stats.ackCost)
                + formatLine("Nack: %s", stats.nackCount)
                + formatLine("Target Delay: %sms", stats.targetDelayMs)
                + formatLine("Current Delay: %sms", stats.currentDelayMs));
        }
    }
}
