/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import android.content.Context;

import org.twebrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final String fieldTrials;
        final Loggable loggable;
        final Logging.Severity severity;

        InitializationOptions(Builder b) {
            fieldTrials = b.fieldTrials;
            loggable = b.loggable;
            severity = b.severity;
        }

        /**
         * The context is ignored here, while WebRTC keeps its application context for native
         * setup.
         */
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private String fieldTrials = "";
            private Loggable loggable;
            private Logging.Severity severity = Logging.Severity.LS_INFO;

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.severity = severity;
                return this;
            }

            /** The stand-in is plain Java: it has no native library to load. */
            public Builder setNativeLibraryLoader(NativeLibraryLoader loader) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private VideoDecoderFactory decoderFactory;

        /**
         * Options are dropped in this stub, while WebRTC passes them to the native factory.
         */
        public Builder setOptions(Options options) {
            return this;
        }

        /** The stand-in plays no audio. */
        public Builder setAudioDeviceModule(AudioDeviceModule module) {
            return this;
        }

        /**
         * The encoder factory is dropped here, unlike WebRTC, which hands it to the native
         * factory.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            decoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (fieldTrials == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(this);
        }
    }

    static volatile String fieldTrials;

    final VideoDecoderFactory decoderFactory;
    private volatile boolean disposed;

    private PeerConnectionFactory(Builder builder) {
        decoderFactory = builder.decoderFactory != null ? builder.decoderFactory : new SoftwareVideoDecoderFactory();
    }

    public static void initialize(InitializationOptions options) {
        fieldTrials = options.fieldTrials;
        Logging.loggable = options.loggable;
        Logging.minSeverity = options.severity;
        Logging.log(Logging.Severity.LS_INFO, "PeerConnectionFactory", "initialize() fieldTrials=" + fieldTrials);
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        // After dispose this stub returns null, whereas WebRTC throws IllegalStateException
        // because the factory has been disposed.
        return disposed ? null : new PeerConnection(this, config, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public void dispose() {
        disposed = true;
    }
}
