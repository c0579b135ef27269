/*
 * Hooks WebRTC audio playback so the PCM data reaches an AudioSampleCallback. When playback
 * starts, it reads the JavaAudioDeviceModule's "audioOutput" object by reflection, then reads that
 * object's "audioTrack" field. It wraps that AudioTrack in an AudioSampleTap and writes the tap
 * back into the same field, so later writes go to the callback. Each failed step is logged, and
 * the steps after it are skipped.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.media.AudioTrack;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.AudioSampleCallback;
import com.tencent.tcr.sdk.hide.utils.ReflectUtils;

import org.twebrtc.audio.JavaAudioDeviceModule;
import org.twebrtc.audio.WebRtcAudioTrack;

/**
 * 监听AudioTrack状态并处理
 *
 */
public class AudioTrackStateHandler implements JavaAudioDeviceModule.AudioTrackStateCallback {

    public final JavaAudioDeviceModule audioDeviceModule;
    public final AudioSampleCallback audioSampleCallback;

    public AudioTrackStateHandler(JavaAudioDeviceModule audioDeviceModule,
                                  AudioSampleCallback audioSampleCallback) {
        this.audioDeviceModule = audioDeviceModule;
        this.audioSampleCallback = audioSampleCallback;
    }

    @Override
    public void onWebRtcAudioTrackStart() {
        String fieldName = "audioOutput";
        // The value is null when reflection fails, which is treated as the module having no
        // reachable output.
        Object webRtcAudioTrackObj = ReflectUtils.getFieldValue(
                JavaAudioDeviceModule.class, fieldName, audioDeviceModule, 2);
        if (webRtcAudioTrackObj == null) {
            LogUtils.error("AudioTrackExt",
                    "get webRtcAudioTrack from JavaAudioDeviceModule failed");
        } else {
            Object value = null;
            boolean trackClassAvailable = true;
            // Reading TAG serves as a check that WebRtcAudioTrack can be used. Any Throwable is
            // caught, so a missing or broken class only skips the field read.
            try {
                // 访问TAG以确认WebRtcAudioTrack类可用
                String audioTrackName = WebRtcAudioTrack.TAG;
            } catch (Throwable throwable) {
                LogUtils.warn("ReflectUtils", "fail to get audioTrack of org.twebrtc.audio.WebRtcAudioTrack"
                        + " because " + throwable.getMessage() + " cause:" + throwable.getCause());
                trackClassAvailable = false;
            }
            if (trackClassAvailable) {
                value = ReflectUtils.getFieldValue(WebRtcAudioTrack.class,
                        "audioTrack", webRtcAudioTrackObj, 2);
            }
            if (value == null) {
                LogUtils.error("AudioTrackExt", "get audioTrack from WebRtcAudioTrack failed");
            } else {
                AudioTrack streamTapAudioTrack = new AudioSampleTap((AudioTrack) value,
                        audioSampleCallback);
                // The field is set by class name rather than class literal; a false result means
                // the original track stays in place.
                boolean setResult = ReflectUtils.setFieldValue(
                        "org.twebrtc.audio.WebRtcAudioTrack", "audioTrack",
                        webRtcAudioTrackObj, streamTapAudioTrack, 2);
                if (setResult) {
                    LogUtils.debug("AudioTrackExt", "set audioTrackExt to WebRtcAudioTrack success");
                } else {
                    LogUtils.error("AudioTrackExt", "set audioTrackExt to WebRtcAudioTrack failed");
                }
            }
        }

        // This line is logged whether or not the replacement succeeded.
        LogUtils.info("AudioTrackExt",
                "replace AudioTrack for return PCM16 audio data");
    }

    @Override
    public void onWebRtcAudioTrackStop() {

    }
}
