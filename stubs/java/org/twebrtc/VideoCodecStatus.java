/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

public enum VideoCodecStatus { OK, ERROR, FALLBACK_SOFTWARE }
