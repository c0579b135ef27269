/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

public class SoftwareVideoDecoderFactory extends DefaultVideoDecoderFactory {
    public SoftwareVideoDecoderFactory() {
        super(false);
    }
}
