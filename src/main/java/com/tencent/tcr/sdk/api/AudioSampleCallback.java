/*
 * Receives remote audio as raw PCM: its format parameters and chunks of sample bytes.
 */
package com.tencent.tcr.sdk.api;

/**
 * 远端音频PCM数据回调，设置后音频不再播放
 */
public interface AudioSampleCallback {

    void onAudioFormat(int audioFormat, int channelConfig, int sampleRate);

    void onAudioData(byte[] data, int offset, int size);
}
