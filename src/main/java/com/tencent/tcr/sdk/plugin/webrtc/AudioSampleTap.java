/*
 * Replaces a WebRTC AudioTrack with one whose writes go to an AudioSampleCallback instead of being
 * played. The replacement is built with the wrapped track's stream type, rate, channel layout and
 * format. It reports that format to the callback as soon as it is constructed. Each write hands
 * the samples to the callback and reports all bytes as written.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.media.AudioTrack;

import androidx.annotation.NonNull;

import com.tencent.tcr.sdk.api.AudioSampleCallback;

import java.nio.ByteBuffer;

/**
 * 复制AudioTrack的给定音频数据到监听器中
 *
 */
public class AudioSampleTap extends AudioTrack {
    public final AudioTrack track;

    public final AudioSampleCallback sampleCallback;

    /**
     * PCM16 audio tap for javaAudioDeviceModule
     */
    public AudioSampleTap(@NonNull AudioTrack track, AudioSampleCallback callback) {
        super(track.getStreamType(), track.getSampleRate(), track.getChannelConfiguration(),
                track.getAudioFormat(),
                AudioTrack.getMinBufferSize(track.getSampleRate(), track.getChannelConfiguration(),
                        track.getAudioFormat()), MODE_STREAM);
        this.track = track;
        sampleCallback = callback;
        // The callback must be non-null, because it is called here before any audio arrives.
        sampleCallback.onAudioFormat(track.getAudioFormat(), track.getChannelConfiguration(),
                track.getSampleRate());
    }

    @Override
    public void release() {
        // Both the wrapped track and this track are released, because each holds its own platform
        // audio resources.
        track.release();
        super.release();
    }

    @Override
    public int write(@NonNull ByteBuffer audioData, int sizeInBytes, int writeMode) {
        // ByteBuffer.array() throws for direct or read-only buffers. The data passed starts at the
        // array offset, and the buffer's position is not added.
        byte[] samples = audioData.array();
        int offset = audioData.arrayOffset();
        sampleCallback.onAudioData(samples, offset, sizeInBytes);
        // writeMode is ignored, and neither this track nor the wrapped one receives the data.
        return sizeInBytes;
    }

    @Override
    public int write(@NonNull byte[] audioData, int offsetInBytes, int sizeInBytes) {
        sampleCallback.onAudioData(audioData, offsetInBytes, sizeInBytes);
        return sizeInBytes;
    }
}
