/*
 * Turns the local camera track on or off through the video transceiver's sender, in the same way
 * as the audio task. When enabling finds no track and createIfMissing is set, it opens a camera
 * capturer with the profile's facing and builds a video source and track. It attaches the track
 * with resolution kept in preference to frame rate, then starts capture at the profile's width,
 * height and fps. Creation stops early once the client has stopped, when a capturer already
 * exists, without CAMERA permission, or when no capturer is returned.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.Manifest;
import android.content.Context;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.hide.AppContextHolder;
import com.tencent.tcr.sdk.hide.utils.SystemUtil;

import org.twebrtc.Camera1Enumerator;
import org.twebrtc.Camera2Enumerator;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.RtpParameters;
import org.twebrtc.SurfaceTextureHelper;
import org.twebrtc.VideoCapturer;
import org.twebrtc.VideoTrack;

public class SetLocalVideoEnabledTask implements Runnable {
    public final PeerConnectionClient client;
    public final boolean enable;
    public final boolean createIfMissing;

    public SetLocalVideoEnabledTask(PeerConnectionClient client, boolean enable, boolean createIfMissing) {
        this.client = client;
        this.enable = enable;
        this.createIfMissing = createIfMissing;
    }

    @Override
    public void run() {
        LogUtils.info("PeerConnectionClient", "setEnableLocalVideo() enable=" + enable);
        final MediaStreamTrack videoTrack = client.videoTransceiver.getSender().track();
        if (enable) {
            if (videoTrack == null) {
                if (createIfMissing) {
                    initLocalVideoTrackInner();
                }
            } else {
                videoTrack.setEnabled(true);
            }
        } else {
            if (videoTrack != null) {
                videoTrack.setEnabled(false);
            }
        }
    }

    private void initLocalVideoTrackInner() {
        if (client.hasStopped) {
            LogUtils.warn("PeerConnectionClient", "initLocalVideoTrackInner() mHasStop");
            return;
        }
        // A non-null capturer marks video as already set up; StopTask sets it back to null during
        // teardown.
        if (client.videoCapturer != null) {
            LogUtils.warn("PeerConnectionClient", "initLocalVideoTrackInner() already exist");
            return;
        }
        if (!SystemUtil.hasPermission(AppContextHolder.context, Manifest.permission.CAMERA)) {
            LogUtils.error("PeerConnectionClient", "initLocalVideoTrackInner() no permission.CAMERA.");
            return;
        }
        client.videoCapturer = createVideoCapturer(AppContextHolder.context, client.videoProfile.isFrontCamera);
        if (client.videoCapturer != null) {
            LogUtils.info("PeerConnectionClient", "initLocalVideoTrackInner()");
            // The source is told whether the capturer reports itself as a screencast.
            client.videoSource = client.peerConnectionFactory.createVideoSource(client.videoCapturer.isScreencast());
            final VideoTrack videoTrack = client.peerConnectionFactory.createVideoTrack("ARDAMSv0", client.videoSource);
            client.videoTransceiver.getSender().setTrack(videoTrack, true);
            // The parameters are read, changed and written back as a whole. MAINTAIN_RESOLUTION
            // makes WebRTC drop frame rate rather than resolution when it must degrade.
            RtpParameters parameters = client.videoTransceiver.getSender().getParameters();
            parameters.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
            client.videoTransceiver.getSender().setParameters(parameters);
            // The helper runs a thread named CaptureThread within the shared EGL context. It must
            // exist before initialize, which hands it to the capturer.
            client.surfaceTextureHelper = SurfaceTextureHelper.create(
                    "CaptureThread", client.eglBase.getEglBaseContext());
            // initialize must come before startCapture; frames reach the source through its
            // capturer observer.
            client.videoCapturer.initialize(client.surfaceTextureHelper, AppContextHolder.context,
                    client.videoSource.getCapturerObserver());
            client.videoCapturer.startCapture(
                    client.videoProfile.width, client.videoProfile.height, client.videoProfile.fps);
        } else {
            LogUtils.error("PeerConnectionClient", "initLocalVideoTrackInner() mLocalVideoCapture=null");
        }
    }

    /**
     * Prefers the Camera2 API when the device supports it and otherwise uses Camera1, whose true
     * argument requests texture capture. PeerConnectionClient.createCameraCapturer picks the front
     * or back camera.
     */
    private VideoCapturer createVideoCapturer(Context context, boolean isFrontCamera) {
        VideoCapturer videoCapturer;
        if (Camera2Enumerator.isSupported(context)) {
            videoCapturer = PeerConnectionClient.createCameraCapturer(new Camera2Enumerator(context), isFrontCamera);
        } else {
            videoCapturer = PeerConnectionClient.createCameraCapturer(new Camera1Enumerator(true), isFrontCamera);
        }
        return videoCapturer;
    }
}
