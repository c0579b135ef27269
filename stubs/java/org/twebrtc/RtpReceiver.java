/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

/** Receives the remote track of one transceiver. */
public class RtpReceiver {
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    private final MediaStreamTrack track;
    private final String id;
    private volatile Observer observer;
    private boolean firstPacket;

    RtpReceiver(MediaStreamTrack track, String id) {
        this.track = track;
        this.id = id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public String id() {
        return id;
    }

    public void SetObserver(Observer observer) {
        this.observer = observer;
    }

    /** Called by the engine for each packet of this receiver's media; the observer hears of the first. */
    void onPacket(MediaStreamTrack.MediaType type) {
        Observer o = observer;
        if (!firstPacket && o != null) {
            firstPacket = true;
            o.onFirstPacketReceived(type);
        }
    }
}
