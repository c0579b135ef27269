/*
 * Stands in for a WebRTC video decoder by passing undecoded frames to a VideoFrameBufferCallback.
 * initDecode maps the codec name to a MIME type and reports it with the frame size. Each decode
 * call forwards the encoded buffer, its size and capture time, and always returns OK. WebRTC's own
 * decode Callback is never used, so no decoded frames return to the pipeline.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.media.MediaFormat;

import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;

import org.twebrtc.EncodedImage;
import org.twebrtc.VideoCodecInfo;
import org.twebrtc.VideoCodecStatus;
import org.twebrtc.VideoDecoder;

/**
 * 定义一个解码器将编码数据直接回传给外部回调
 *
 */
public class ExternalVideoDecoder implements VideoDecoder {

    /**
     * 媒体格式类型
     */
    public enum Codec {
        VP8(MediaFormat.MIMETYPE_VIDEO_VP8),
        VP9(MediaFormat.MIMETYPE_VIDEO_VP9),
        H264(MediaFormat.MIMETYPE_VIDEO_AVC),
        H265(MediaFormat.MIMETYPE_VIDEO_HEVC);

        public final String mimeType;

        Codec(String type) {
            this.mimeType = type;
        }
    }

    public final VideoFrameBufferCallback frameBufferCallback;
    public final VideoCodecInfo codecInfo;
    public DecoderObserver decoderObserver;

    public ExternalVideoDecoder(VideoFrameBufferCallback callback, VideoCodecInfo codecInfo) {
        this.frameBufferCallback = callback;
        this.codecInfo = codecInfo;
    }

    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback callback) {
        // Enum.valueOf throws IllegalArgumentException for any name other than VP8, VP9, H264 or
        // H265, so the factory must only offer those names.
        Codec codec = Codec.valueOf(codecInfo.name);
        frameBufferCallback.onMediaCodecFormat(codec.mimeType, settings.width, settings.height);
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus release() {
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus decode(EncodedImage encodedImage, DecodeInfo decodeInfo) {
        // The buffer is still encoded; the receiver must decode it itself.
        frameBufferCallback.onVideoBufferCallback(encodedImage.buffer, encodedImage.encodedWidth,
                encodedImage.encodedHeight, encodedImage.captureTimeNs);
        return VideoCodecStatus.OK;
    }

    @Override
    public String getImplementationName() {
        return "FakeVideoDecoder";
    }

    @Override
    public void setDecoderObserver(DecoderObserver observer) {
        this.decoderObserver = observer;
    }

    @Override
    public void onDecodeError(VideoCodecStatus videoCodecStatus) {
        // The observer must have been set first, or this throws NullPointerException. The error is
        // always reported as a hardware decode.
        this.decoderObserver.onDecodeError(true, videoCodecStatus);
    }

}
