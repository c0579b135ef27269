/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

public class IceCandidate {
    public final String sdpMid;
    public final String sdp;

    public IceCandidate(String sdpMid, String sdp) {
        this.sdpMid = sdpMid;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdp;
    }
}
