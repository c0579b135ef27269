/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
