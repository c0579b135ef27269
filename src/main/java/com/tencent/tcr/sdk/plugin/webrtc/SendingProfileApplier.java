/*
 * Applies a VideoProfile to the local video stream as a Runnable. It stores the profile on the
 * PeerConnectionClient and changes the capture format when a capturer exists. It then sets the
 * frame rate and bitrate limits on the first RTP encoding of the video sender.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.bean.VideoProfile;

import org.twebrtc.RtpParameters;
import org.twebrtc.RtpSender;

/**
 * 应用发送配置信息
 *
 */

public class SendingProfileApplier implements Runnable {
    public final PeerConnectionClient peerClient;
    public final VideoProfile profile;

    /**
     * 创建一个发送配置信息的应用
     */
    public SendingProfileApplier(PeerConnectionClient peerClient, VideoProfile profile) {
        this.peerClient = peerClient;
        this.profile = profile;
    }

    @Override
    public void run() {
        // The profile is stored even if setting the parameters later fails.
        peerClient.videoProfile = profile;

        if (peerClient.videoCapturer != null) {
            peerClient.videoCapturer.changeCaptureFormat(profile.width, profile.height,
                    profile.fps);
        }

        // videoTransceiver must be non-null here, unlike the capturer, which is checked.
        RtpSender videoSender = peerClient.videoTransceiver.getSender();
        RtpParameters params = videoSender.getParameters();
        if (params.encodings != null && !params.encodings.isEmpty()) {
            params.encodings.get(0).maxFramerate = profile.fps;
            // Profile bitrates are multiplied by 1024, so 2000 becomes 2,048,000 bps; only the
            // first encoding is changed.
            params.encodings.get(0).minBitrateBps = profile.minBitrate * 1024;
            params.encodings.get(0).maxBitrateBps = profile.maxBitrate * 1024;

            // A false result is only logged; the capture format and stored profile are not rolled
            // back.
            boolean ret = videoSender.setParameters(params);
            if (!ret) {
                LogUtils.error("PeerConnectionClient",
                        "setLocalVideoSendingProfileInner() set failed!");
            }
        } else {
            LogUtils.warn("PeerConnectionClient",
                    "setLocalVideoSendingProfileInner() encodings is empty.");
        }
    }
}
