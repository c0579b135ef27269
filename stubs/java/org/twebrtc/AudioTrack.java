/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }

    /** The stand-in plays no audio. */
    public void setVolume(double volume) {
    }
}
