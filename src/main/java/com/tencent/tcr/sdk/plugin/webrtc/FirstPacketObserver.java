/*
 * Records how long after the first-frame timer's start the first audio and first video RTP packets
 * arrive. Each callback is handed to the client's shared executor. There the elapsed time is
 * logged, stored in the call metrics and reported as an event. The timer's per-kind flags keep
 * this to once per media kind until something resets them.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.impl.FirstFrameTimer;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;

import org.twebrtc.MediaStreamTrack;
import org.twebrtc.RtpReceiver;

public class FirstPacketObserver implements RtpReceiver.Observer {
    public FirstPacketObserver(final PeerConnectionClient.ConnectionObserver observer) {
    }

    @Override
    public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
        // The work is queued on the client's executor instead of running inline in the receiver
        // callback.
        PeerConnectionClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("PeerConnectionClient",
                        "onTrackInner() onFirstPacketReceived() mediaType=" + mediaType);
                if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                    FirstFrameTimer timer = FirstFrameTimer.Holder.INSTANCE;
                    if (timer.firstAudioPacketReceived) {
                        LogUtils.debug("TimeCost", "onFirstAudioPacketReceived() mFirstAudioPacketReceived=true");
                    } else {
                        // Elapsed milliseconds since timer.startTime; for example, a startTime of
                        // 1000 and a current time of 1350 give a cost of 350.
                        long cost = System.currentTimeMillis() - timer.startTime;
                        LogUtils.info("TimeCost", "First Audio Packet Received: " + cost);
                        CallMetrics.Holder.INSTANCE.stats.firstAudioPacketMs = cost;
                        TcrReporter.Holder.INSTANCE.addEventRecord("1st_audio_pkt_received", cost);
                        // Set last, so later audio packets only produce the debug log above.
                        timer.firstAudioPacketReceived = true;
                    }
                }
                // This is a separate if rather than an else, but the two media types exclude each
                // other, so at most one branch runs.
                if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    FirstFrameTimer timer = FirstFrameTimer.Holder.INSTANCE;
                    if (timer.firstVideoPacketReceived) {
                        LogUtils.debug("TimeCost", "onFirstVideoPacketReceived() mFirstVideoPacketReceived=true");
                    } else {
                        long cost = System.currentTimeMillis() - timer.startTime;
                        LogUtils.info("TimeCost", "First Video Packet Received: " + cost);
                        CallMetrics.Holder.INSTANCE.stats.firstVideoPacketMs = cost;
                        TcrReporter.Holder.INSTANCE.addEventRecord("1st_video_pkt_received", cost);
                        timer.firstVideoPacketReceived = true;
                    }
                }
            }
        });
    }
}
