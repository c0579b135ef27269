/*
 * Logs video decoder lifecycle events and reports decode errors. onDecodeError sends every error
 * to the reporter log, and records a "decode_failed" event only for ERROR and FALLBACK_SOFTWARE
 * statuses.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import org.twebrtc.VideoCodecStatus;
import org.twebrtc.VideoDecoder;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.manager.TcrReporter;

/**
 * 观测视频解码的状态
 *
 */
public class VideoDecodeObserverImpl implements VideoDecoder.DecoderObserver {
    @Override
    public void onInitResult(boolean isHardwareDecode, VideoCodecStatus videoCodecStatus) {
        LogUtils.info("VideoDecodeObserverImpl",
                "onInitResult hwCodec:" + isHardwareDecode + " videoCodecStatus:"
                        + videoCodecStatus);
    }

    @Override
    public void onCreateSuccess(boolean isHardwareDecode) {
        LogUtils.info("VideoDecodeObserverImpl",
                "onCreateSuccess hw:" + isHardwareDecode);
    }

    @Override
    public void onCreateFailed() {
        LogUtils.info("VideoDecodeObserverImpl",
                "onCreateFailed");
    }

    @Override
    public void onDecodeError(boolean isHardwareDecode, VideoCodecStatus videoCodecStatus) {
        String msg = "onDecodeError hwCodec:" + isHardwareDecode
                + " videoCodecStatus:" + videoCodecStatus;
        LogUtils.info("VideoDecodeObserverImpl", msg);
        // The reporter is a shared singleton, so every decoder reports to the same instance.
        TcrReporter reporter = TcrReporter.Holder.INSTANCE;
        reporter.reportLog(msg);
        long reportCode;
        // ERROR is recorded as 1 for hardware and 2 for software, and FALLBACK_SOFTWARE as 3. Any
        // other status stops after the log entry, with no event.
        if (videoCodecStatus == VideoCodecStatus.ERROR) {
            reportCode = isHardwareDecode ? 1 : 2;
        } else if (videoCodecStatus == VideoCodecStatus.FALLBACK_SOFTWARE) {
            reportCode = 3;
        } else {
            return;
        }

        reporter.addEventRecord("decode_failed", reportCode);
    }
}
