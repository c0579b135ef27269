/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

public class AudioTrack extends MediaStreamTrack {
    volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, "audio");
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
