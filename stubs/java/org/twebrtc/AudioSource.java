/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

/** A microphone source; the stand-in captures no audio. */
public class AudioSource extends MediaSource {
}
