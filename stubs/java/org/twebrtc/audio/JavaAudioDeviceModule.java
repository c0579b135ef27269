/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc.audio;

import android.content.Context;

/** The audio device module built on the platform's audio classes (no playout in the stand-in). */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    /** With no playout, the output settings and the track callback have nothing to act on. */
    public static class Builder {
        public Builder setUseStereoOutput(boolean useStereoOutput) {
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    private final WebRtcAudioTrack audioOutput = new WebRtcAudioTrack();

    public static Builder builder(Context context) {
        return new Builder();
    }
}
