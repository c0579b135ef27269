/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc.audio;

import android.content.Context;

/** The audio device module built on the platform's audio classes (no playout in the stand-in). */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public static class Builder {
        private boolean useStereoOutput;
        private AudioTrackStateCallback audioTrackStateCallback;

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            this.useStereoOutput = useStereoOutput;
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) {
            audioTrackStateCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final WebRtcAudioTrack audioOutput = new WebRtcAudioTrack();
    final boolean useStereoOutput;
    final AudioTrackStateCallback audioTrackStateCallback;

    private JavaAudioDeviceModule(Builder builder) {
        useStereoOutput = builder.useStereoOutput;
        audioTrackStateCallback = builder.audioTrackStateCallback;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }
}
