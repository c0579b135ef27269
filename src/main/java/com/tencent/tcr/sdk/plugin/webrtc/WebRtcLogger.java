/*
 * Routes WebRTC log messages to LogUtils, choosing its level from the WebRTC severity and adding a
 * fixed prefix to the tag.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.component.utils.LogUtils;

import java.util.Locale;

import org.twebrtc.Loggable;
import org.twebrtc.Logging;

/**
 * 配置日志
 *
 */
public class WebRtcLogger implements Loggable {
    /**
     * @param message 输入的日志信息
     * @param level   输出的日志等级
     * @param tag     输出的日志标记
     */
    @Override
    public void onLogMessage(String message, Logging.Severity level, String tag) {
        String tagString = "[_WebRTC]";
        // A tag "PeerConnection" becomes "[_WebRTC]PeerConnection".
        String fullTag = tagString + tag;
        switch (level) {
            case LS_ERROR:
                LogUtils.error(fullTag, message);
                break;
            case LS_WARNING:
                LogUtils.warn(fullTag, message);
                break;
            case LS_VERBOSE:
                LogUtils.verbose(fullTag, message);
                break;
            case LS_INFO:
            // LS_NONE is logged at info level, the same as LS_INFO.
            case LS_NONE:
                LogUtils.info(fullTag, message);
                break;
            // An unknown severity logs an error under the bare prefix, and the original message is
            // dropped.
            default:
                LogUtils.error("[_WebRTC]",
                        String.format(Locale.ENGLISH,
                                "severity:%s for onLogMessage is no exits.", level));
        }
    }
}
