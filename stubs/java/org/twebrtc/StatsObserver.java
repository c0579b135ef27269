/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
