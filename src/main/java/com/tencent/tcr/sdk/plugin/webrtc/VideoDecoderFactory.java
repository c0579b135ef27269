/*
 * Offers WebRTC an H264 and an H265 codec, and creates an ExternalVideoDecoder for whichever is
 * chosen, so encoded frames go to the given callback. Each new decoder gets the observer held by
 * the base class, and creation is reported to it as a software decoder.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.twebrtc.H264Utils;
import org.twebrtc.VideoCodecInfo;
import org.twebrtc.VideoDecoder;
import org.twebrtc.VideoDecoderFactoryBase;

/**
 * 设置视频解码器工厂：创建一个外部解码器工厂形式，将解码后结果通过回调给外部来处理。
 *
 */

public class VideoDecoderFactory extends VideoDecoderFactoryBase {

    public final VideoFrameBufferCallback frameBufferCallback;

    /**
     * 接收数据回调
     *
     * @param callback 接收编码数据的回调
     */
    public VideoDecoderFactory(VideoFrameBufferCallback callback) {
        this.frameBufferCallback = callback;
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
        ExternalVideoDecoder videoDecoder = new ExternalVideoDecoder(frameBufferCallback,
                codecInfo);
        // The observer may be null here; it is passed along as is, and only the notification below
        // is guarded.
        videoDecoder.setDecoderObserver(decoderObserver);
        if (decoderObserver != null) {
            decoderObserver.onCreateSuccess(false);
        }
        return videoDecoder;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> supportedCodecInfos = new ArrayList<>();
        // 增加H264的信息
        supportedCodecInfos.add(new VideoCodecInfo("H264",
                H264Utils.getDefaultH264Params(true)));
        // 增加H265的信息
        Map<String, String> params = new HashMap<>();
        // The H265 entry advertises B-frames only when H264Utils reports them enabled, and always
        // uses packetization mode 1.
        if (H264Utils.isBFrameEnabled()) {
            params.put("bframe-enabled", "1");
        }
        params.put("packetization-mode", "1");
        supportedCodecInfos.add(new VideoCodecInfo("H265",
                params));
        return supportedCodecInfos
                .toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }

}
