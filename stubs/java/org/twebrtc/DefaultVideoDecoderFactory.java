/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

/** The hardware decoder factory: its decoders hand on the frames of the remote stream (see PeerConnection). */
public class DefaultVideoDecoderFactory extends VideoDecoderFactoryBase {
    final boolean hardware;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
        this(true);
    }

    DefaultVideoDecoderFactory(boolean hardware) {
        this.hardware = hardware;
    }

    @Override
    public VideoDecoder createDecoder(final VideoCodecInfo info) {
        VideoDecoder decoder = new VideoDecoder() {
            private DecoderObserver observer;

            @Override
            public VideoCodecStatus initDecode(Settings settings, Callback callback) {
                if (observer != null) {
                    observer.onInitResult(hardware, VideoCodecStatus.OK);
                }
                return VideoCodecStatus.OK;
            }

            @Override
            public VideoCodecStatus release() {
                return VideoCodecStatus.OK;
            }

            @Override
            public VideoCodecStatus decode(EncodedImage image, DecodeInfo decodeInfo) {
                // Nothing is decoded and no frame reaches the callback, unlike a WebRTC decoder.
                return VideoCodecStatus.OK;
            }

            @Override
            public String getImplementationName() {
                return (hardware ? "MediaCodec/" : "Software/") + info.name;
            }

            @Override
            public void setDecoderObserver(DecoderObserver decoderObserver) {
                observer = decoderObserver;
            }

            @Override
            public void onDecodeError(VideoCodecStatus status) {
                if (observer != null) {
                    observer.onDecodeError(hardware, status);
                }
            }
        };
        decoder.setDecoderObserver(decoderObserver);
        if (decoderObserver != null) {
            decoderObserver.onCreateSuccess(hardware);
        }
        return decoder;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Only H.264 high and baseline are listed; the WebRTC engine's factory also offers VP8,
        // among others.
        return new VideoCodecInfo[] {new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(true)),
                new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false))};
    }
}
