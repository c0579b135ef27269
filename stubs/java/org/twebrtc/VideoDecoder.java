/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

/**
 * Declares the video decoder contract, with a DecoderObserver that hears of init results, creation
 * and decode errors.
 */
public interface VideoDecoder {
    class Settings {
        public final int width;
        public final int height;

        public Settings(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    interface Callback {
    }

    class DecodeInfo {
    }

    interface DecoderObserver {
        void onInitResult(boolean isHardwareDecode, VideoCodecStatus status);

        void onCreateSuccess(boolean isHardwareDecode);

        void onCreateFailed();

        void onDecodeError(boolean isHardwareDecode, VideoCodecStatus status);
    }

    VideoCodecStatus initDecode(Settings settings, Callback callback);

    VideoCodecStatus release();

    VideoCodecStatus decode(EncodedImage image, DecodeInfo info);

    String getImplementationName();

    void setDecoderObserver(DecoderObserver observer);

    void onDecodeError(VideoCodecStatus status);
}
