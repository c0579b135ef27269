/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import java.nio.ByteBuffer;

public class EncodedImage {
    public ByteBuffer buffer;
    public int encodedWidth;
    public int encodedHeight;
    public long captureTimeNs;
}
