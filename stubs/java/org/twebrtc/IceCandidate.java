/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

/** A local candidate; the stand-in gathers none, as it only dials the remote end. */
public class IceCandidate {
}
