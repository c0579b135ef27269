/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

public abstract class VideoDecoderFactoryBase implements VideoDecoderFactory {
    protected VideoDecoder.DecoderObserver decoderObserver;

    public void setDecoderObserver(VideoDecoder.DecoderObserver observer) {
        decoderObserver = observer;
    }
}
