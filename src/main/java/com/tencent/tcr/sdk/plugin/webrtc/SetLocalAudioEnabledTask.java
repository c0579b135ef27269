/*
 * Turns the local microphone track on or off through the audio transceiver's sender. Disabling
 * only mutes an existing track, and enabling unmutes one. When no track exists and createIfMissing
 * is set, it builds an audio source with echo cancellation, gain control, high-pass filtering and
 * noise suppression, and attaches a new track to the sender. Creation is skipped once the client
 * has stopped, when a source already exists, or without RECORD_AUDIO permission.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.Manifest;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.hide.AppContextHolder;
import com.tencent.tcr.sdk.hide.utils.SystemUtil;

import org.twebrtc.AudioTrack;
import org.twebrtc.MediaConstraints;
import org.twebrtc.MediaStreamTrack;

public class SetLocalAudioEnabledTask implements Runnable {
    public final PeerConnectionClient client;
    public final boolean enable;
    public final boolean createIfMissing;

    public SetLocalAudioEnabledTask(PeerConnectionClient client, boolean enable, boolean createIfMissing) {
        this.client = client;
        this.enable = enable;
        this.createIfMissing = createIfMissing;
    }

    @Override
    public void run() {
        LogUtils.info("PeerConnectionClient", "setEnableLocalAudio() enable=" + enable);
        MediaStreamTrack track = client.audioTransceiver.getSender().track();
        if (enable) {
            // With no track and createIfMissing false, enabling does nothing.
            if (track == null) {
                if (createIfMissing) {
                    initLocalAudioTrackInner();
                }
            } else {
                track.setEnabled(true);
            }
        } else {
            if (track != null) {
                track.setEnabled(false);
            }
        }
    }

    private void initLocalAudioTrackInner() {
        if (client.hasStopped) {
            LogUtils.warn("PeerConnectionClient", "initLocalAudioTrackInner() mHasStop");
            return;
        }
        // A non-null audioSource blocks building a second source and track.
        if (client.audioSource != null) {
            LogUtils.warn("PeerConnectionClient", "initLocalAudioTrackInner() already exist");
            return;
        }
        if (!SystemUtil.hasPermission(AppContextHolder.context, Manifest.permission.RECORD_AUDIO)) {
            LogUtils.warn("PeerConnectionClient", "initLocalVideoTrackInner() no permission.RECORD_AUDIO.");
            return;
        }
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        client.audioSource = client.peerConnectionFactory.createAudioSource(constraints);
        final AudioTrack audioTrack = client.peerConnectionFactory.createAudioTrack("ARDAMSa0", client.audioSource);
        // Passing true makes the sender take ownership of the track and dispose it itself;
        // StopTask disposes only audioSource.
        client.audioTransceiver.getSender().setTrack(audioTrack, true);
    }
}
