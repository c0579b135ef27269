package com.pelnevia.playerlib.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelnevia.playerlib.Logger;
import com.pelnevia.playerlib.rtc.RtcConfigUtil;

/**
 * Hardware decoder of the stream's video, rendering onto the player's Surface. The codec is the
 * first one the session config offers (H.264, else H.265); the decode thread renders every output
 * buffer and releases the codec when stop() ends it.
 */
public class VideoDecoder extends WorkerThread {
    private final Surface surface;
    private MediaCodec codec;

    public VideoDecoder(Surface surface) {
        this.surface = surface;
    }

    /**
     * A codec that cannot be created or configured is only logged, so the surface callback that
     * calls this goes on.
     */
    public void initDecoder() {
        RtcConfigUtil.VideoCodec videoCodec = RtcConfigUtil.createSessionConfig(0).videoCodecs.firstElement();
        String mime = videoCodec == RtcConfigUtil.VideoCodec.kH265 ? MediaFormat.MIMETYPE_VIDEO_HEVC
                : MediaFormat.MIMETYPE_VIDEO_AVC;
        try {
            // The size is a first guess; the decoder takes the real one from the stream.
            MediaFormat format = MediaFormat.createVideoFormat(mime, 1280, 720);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, surface, null, 0);
            codec.start();
            Logger.logDebug("initDecoder: " + mime);
            start();
        } catch (Exception e) {
            Logger.logError("initDecoder error: " + e);
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
    }

    @Override
    public void runLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!isStopped()) {
                try {
                    int index = codec.dequeueOutputBuffer(info, 10000);
                    if (index >= 0) {
                        codec.releaseOutputBuffer(index, true);
                    } else {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException ignored) {
                    // stop() interrupts the wait; the loop condition ends the thread.
                }
            }
        } catch (Exception e) {
            Logger.logError("decode error: " + e);
        } finally {
            // release() is allowed in any state, so a codec that failed mid-stream is freed too.
            codec.release();
        }
    }
}
