/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc.audio;

/** The playout side of the audio device module; the stand-in plays nothing, so no platform track is made. */
public class WebRtcAudioTrack {
    public static String TAG = "WebRtcAudioTrack";

    private android.media.AudioTrack audioTrack;
}
