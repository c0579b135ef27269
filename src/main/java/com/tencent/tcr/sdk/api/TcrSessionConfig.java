/*
 * Holds immutable session settings that the SDK passes to the plugin when a session is created.
 * The Builder starts from defaults: a 15 s connect timeout, a 5 min idle threshold and -1 for both
 * low-FPS values. Each setter overwrites one or two fields and returns the same builder for
 * chaining. build copies the current values into a new config through the private constructor, so
 * later builder changes do not reach configs already built.
 */
package com.tencent.tcr.sdk.api;

import androidx.annotation.NonNull;

/**
 * TcrSession的配置类, 可通过{@link Builder#build()}方法构造
 */
public class TcrSessionConfig {
    public final long connectTimeout;
    public final long idleThreshold;
    public final int lowFpsThresholdCount;
    /**
     * Both low-FPS fields stay at the builder default of -1 unless lowFpsThreshold is called, and
     * that call always sets the two together.
     */
    public final int lowFpsThresholdDuration;

    public final VideoFrameBufferCallback videoFrameBufferCallback;
    public final AudioSampleCallback audioSampleCallback;
    public final boolean enableLowLegacyRendering;


    /**
     * Receives TcrSession.Event callbacks; null unless the builder's observer setter was called,
     * and left out of toString.
     */
    public final TcrSession.Observer observer;

    /**
     * Private, so Builder.build is the only way to obtain an instance; the builder's fields are
     * read exactly once here.
     */
    private TcrSessionConfig(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.idleThreshold = builder.idleThreshold;
        this.lowFpsThresholdCount = builder.lowFpsThresholdCount;
        this.lowFpsThresholdDuration = builder.lowFpsThresholdDuration;
        this.videoFrameBufferCallback = builder.videoFrameBufferCallback;
        this.audioSampleCallback = builder.audioSampleCallback;
        this.enableLowLegacyRendering = builder.enableLowLegacyRendering;
        this.observer = builder.observer;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * TcrSessionConfig建造者
     * <p>通过Builder类可以传递TcrSessionConfig初始化参数。</p>
     * <pre class="prettyprint">
     * // TcrSessionConfig 使用方法示例.
     * TcrSessionConfig config = TcrSessionConfig.builder().connectTimeout(20).build();
     *
     * // 或者
     * TcrSessionConfig.Builder builder = TcrSessionConfig.builder();
     * builder.connectTimeout(20);
     * TcrSessionConfig config = builder.build();
     * </pre>
     */
    public static class Builder {
        private long connectTimeout = 15_000L;
        /**
         * 5 * 60_000 = 300_000 ms, i.e. five minutes in the milliseconds unit used by
         * idleThreshold.
         */
        private long idleThreshold = 5 * 60_000L;
        private int lowFpsThresholdCount = -1;
        private int lowFpsThresholdDuration = -1;
        private VideoFrameBufferCallback videoFrameBufferCallback;
        private AudioSampleCallback audioSampleCallback;
        /**
         * false unless enableLowLegacyRendering is called.
         */
        private boolean enableLowLegacyRendering;
        private TcrSession.Observer observer;

        /**
         * 连接超时时间,单位：毫秒, 默认15秒
         *
         * @param connectTimeout 连接超时时间,单位：毫秒
         * @return Builder
         */
        public Builder connectTimeout(long connectTimeout) {
            // No range check: zero or negative values are stored exactly as given.
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * 连接空闲检测时间
         *
         * @param idleThreshold 空闲检测间隔,单位：毫秒
         * @return Builder
         */
        public Builder idleThreshold(long idleThreshold) {
            this.idleThreshold = idleThreshold;
            return this;
        }

        /**
         * 低帧率探测设置
         *
         * @param lowFpsThresholdCount        帧率
         * @param lowFpsThresholdDuration 时间，单位毫秒
         * @return Builder
         */
        public Builder lowFpsThreshold(int lowFpsThresholdCount, int lowFpsThresholdDuration) {
            // Both values are replaced in one call, so one cannot be changed without also passing
            // the other.
            this.lowFpsThresholdCount = lowFpsThresholdCount;
            this.lowFpsThresholdDuration = lowFpsThresholdDuration;
            return this;
        }

        /**
         * 设置视频数据帧回调
         *
         * @param videoFrameCallback 视频帧回调callback
         * @return Builder
         */
        public Builder videoFrameCallback(VideoFrameBufferCallback videoFrameCallback) {
            this.videoFrameBufferCallback = videoFrameCallback;
            return this;
        }

        /**
         * 设置音频数据帧回调
         *
         * @param audioSampleCallback 音频帧回调callback
         * @return Builder
         */
        public Builder audioSampleCallback(AudioSampleCallback audioSampleCallback) {
            this.audioSampleCallback = audioSampleCallback;
            return this;
        }

        /**
         * 开启低端渲染
         * @param enableLowLegacyRendering 是否开启低端渲染
         * @return Builder
         */
        public Builder enableLowLegacyRendering(boolean enableLowLegacyRendering){
            this.enableLowLegacyRendering = enableLowLegacyRendering;
            return this;
        }

        /**
         * 设置回调观察者，接收各类事件回调
         *
         * @param observer 事件观察者
         * @return Builder
         */
        public Builder observer(TcrSession.Observer observer) {
            this.observer = observer;
            return this;
        }

        /**
         * 构造出一个{@link TcrSessionConfig}
         *
         * @return {@link TcrSessionConfig}
         */
        public TcrSessionConfig build() {
            // Each call creates a new config from the builder's values at that moment, so one
            // builder can produce several configs with different settings.
            return new TcrSessionConfig(this);
        }

    }

    /**
     * 输出TcrSessionConfig内部元素
     *
     * @return TcrSessionConfig字符串描述
     */
    @Override
    @NonNull
    public String toString() {
        // The callbacks print through their own toString; the observer is not included.
        return new StringBuilder()
                .append("TcrSessionConfig{")
                .append("connectTimeout=").append(connectTimeout)
                .append(", idleThreshold=").append(idleThreshold)
                .append(", lowFpsThresholdCount=").append(lowFpsThresholdCount)
                .append(", lowFpsThresholdDuration=").append(lowFpsThresholdDuration)
                .append(", mVideoFrameBufferCallback=").append(videoFrameBufferCallback)
                .append(", mAudioSampleCallback=").append(audioSampleCallback)
                .append(",enableLowLegacyRendering=").append(enableLowLegacyRendering)
                .append("}")
                .toString();
    }

}
