/*
 * Logs each PeerConnection.Observer callback at debug level and changes no state. Events that
 * carry tracks print their ids and kinds. describeTracks turns a track list into a compact summary
 * for stream removal. onAddTrack and onTrack guard against receivers that have no track.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.tencent.component.utils.LogUtils;

import org.twebrtc.DataChannel;
import org.twebrtc.IceCandidate;
import org.twebrtc.MediaStream;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.RtpReceiver;
import org.twebrtc.RtpTransceiver;

public class PeerConnectionObserver implements PeerConnection.Observer {
    /**
     * Builds "size:N" followed by one "[id:… kind:…]" per track; for example, two tracks give
     * size:2,[id:a kind:video],[id:b kind:audio]. An empty list yields just size:0.
     */
    public static String describeTracks(List<? extends MediaStreamTrack> tracks) {
        StringBuilder sb = new StringBuilder();
        sb.append("size:").append(tracks.size());
        for (int i = 0; i < tracks.size(); i++) {
            sb.append(",");
            MediaStreamTrack track = tracks.get(i);
            // Locale.ENGLISH keeps the formatting independent of the device locale.
            sb.append(String.format(Locale.ENGLISH, "[id:%s kind:%s]", track.id(), track.kind()));
        }
        return sb.toString();
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        LogUtils.debug("PeerConnectionObserver", "onSignalingChange() " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        LogUtils.debug("PeerConnectionObserver", "onIceConnectionChange() " + iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        LogUtils.debug("PeerConnectionObserver", "onIceConnectionReceivingChange() " + receiving);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        LogUtils.debug("PeerConnectionObserver", "onConnectionChange() " + newState);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        LogUtils.debug("PeerConnectionObserver", "onIceGatheringChange() " + iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        LogUtils.debug("PeerConnectionObserver", "onIceCandidate() " + iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Arrays.toString prints each candidate's toString, and prints "null" for a null array.
        LogUtils.debug("PeerConnectionObserver", "onIceCandidatesRemoved() " + Arrays.toString(iceCandidates));
    }

    @Override
    public void onAddStream(@NonNull MediaStream mediaStream) {
        // Prints the track lists through their own toString, unlike onRemoveStream, which uses
        // describeTracks.
        LogUtils.debug("PeerConnectionObserver", "onAddStream() " + mediaStream.videoTracks + " " + mediaStream.audioTracks);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        // No separators are added around the labels, so the output reads "onRemoveStream()video
        // size:…audio size:…".
        LogUtils.debug("PeerConnectionObserver", "onRemoveStream()video " + describeTracks(mediaStream.videoTracks)
                + "audio " + describeTracks(mediaStream.audioTracks));
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // Only the label is logged; the channel is neither kept nor observed here.
        LogUtils.debug("PeerConnectionObserver", "onDataChannel() label:" + dataChannel.label());
    }

    @Override
    public void onRenegotiationNeeded() {
        LogUtils.debug("PeerConnectionObserver", "onRenegotiationNeeded");
    }

    @Override
    public void onAddTrack(@NonNull RtpReceiver receiver, @NonNull MediaStream[] mediaStreams) {
        // receiver.track() may be null, so kind and id are appended only when a track is present.
        final MediaStreamTrack track = receiver.track();
        String extra = "";
        if (track != null) {
            extra = " track.kind:" + track.kind() + " track.id:" + track.id();
        }
        LogUtils.debug("PeerConnectionObserver", "onAddTrack() receiver.id:" + receiver.id()
                + " streams.size:" + mediaStreams.length + extra);
    }

    @Override
    public void onTrack(@NonNull RtpTransceiver transceiver) {
        // A missing track is printed as the literal word null rather than dereferenced.
        final MediaStreamTrack track = transceiver.getReceiver().track();
        String extra;
        if (track == null) {
            extra = "null";
        } else {
            extra = track.kind() + " id:" + track.id();
        }
        LogUtils.debug("PeerConnectionObserver", "onTrack()"
                + " transceiver.getMid:" + transceiver.getMid()
                + " receiver.id:" + transceiver.getReceiver().id()
                + " track:" + extra);
    }
}
