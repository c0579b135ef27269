/*
 * Builds the JSON client-session message sent with a local WebRTC session description, and escapes
 * line breaks in strings. toJson first scans the SDP for an H264 rtpmap line to learn its payload
 * type, then finds the matching fmtp line to read the profile parameters. A missing payload type
 * or profile is only logged. The message is still built with the SDP, its type, fixed SDK fields
 * and the CPU model taken from system properties.
 */
package com.tencent.tcr.sdk.plugin.utils;

import android.os.Build;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.SystemPropertyUtils;

import java.util.Objects;

import org.json.JSONObject;
import org.twebrtc.SessionDescription;

public class SdpUtils {
    /**
     * 替换换行符 为 \n
     *
     * @param input 输入
     * @return 替换结果
     */
    public static String escapeNewlines(String input) {
        // Turns each real line break into the two characters backslash and letter, so "a\r\nb"
        // becomes "a\\r\\nb"; the contains checks only skip a replace that would change nothing.
        String escaped = input;
        if (escaped.contains("\n")) {
            escaped = escaped.replace("\n", "\\n");
        }

        if (escaped.contains("\r")) {
            escaped = escaped.replace("\r", "\\r");
        }

        return escaped;
    }

    /**
     * 得到Client Session sdp
     *
     * @param sessionDescription 源sdp
     *
     * @return 封装的Client Session信息的sdp
     */
    public static String toJson(SessionDescription sessionDescription) {
        String sdp = sessionDescription.description;

        JSONObject profilePayLoadJson = new JSONObject();
        // 添加H264信息，如果因为一些原因没有获取到，则不添加不提供
        boolean foundH264 = false;
        String clientProfile = "";
        String clientPayloadType = "";
        // SDP lines are split on CRLF only, so text using bare LF stays one long line and no
        // rtpmap line is matched.
        String[] lines = sdp.split("\r\n");
        String profileLineSplit = "notset";
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (!foundH264) {
                // For "a=rtpmap:96 H264/90000", the space split gives "a=rtpmap:96", and splitting
                // that on the prefix leaves the payload type "96".
                if (line.contains("a=rtpmap:") && line.contains("H264")) {
                    String[] mapSplitArray = line.split(" ");
                    if (mapSplitArray.length >= 2) {
                        String[] rtmpmapSplitArray = (mapSplitArray[0]).split("a=rtpmap:");
                        if (rtmpmapSplitArray.length >= 2) {
                            clientPayloadType = rtmpmapSplitArray[1];
                            // With payload type "96", the fmtp marker becomes "a=fmtp:96 "; the
                            // trailing space keeps "a=fmtp:960" from matching.
                            profileLineSplit = "a=fmtp:" + clientPayloadType + " ";
                            if (sdp.contains(profileLineSplit)) {
                                foundH264 = true;
                                // Resetting i lets the following increment restart the scan near
                                // the top, so the fmtp line is found even when it came before the
                                // rtpmap line.
                                i = 0; // 重新扫描一轮找profile, 确保能拿到完整的信息
                                continue;
                            }
                        }
                    }
                }
            }
            // For "a=fmtp:96 level-asymmetry-allowed=1;profile-level-id=42e01f", the part after
            // the marker becomes the profile and the scan stops.
            if (line.contains(profileLineSplit)) {
                String[] split = line.split(profileLineSplit);
                if (split.length >= 2) {
                    clientProfile = split[1];
                    break;
                }
            }
        }

        LogUtils.info("SdpUtil",
                "foundH264->" + foundH264 + ",payloadType->" + clientPayloadType
                        + ",profile->" + clientProfile);

        String validFailMsg;
        if (!foundH264) {
            validFailMsg = "Your client do not support webrtc with H264, but continue try to load";
        } else if (clientPayloadType.length() == 0) {
            validFailMsg = "get payloadType failed, but continue try to load";
        } else if (Objects.equals(clientProfile, "notset")) {
            validFailMsg = "get profile failed, but continue try to load";
        } else {
            // Integer.parseInt throws on a non-numeric payload type; the catch turns that into a
            // logged message instead of a failure.
            try {
                // profile
                profilePayLoadJson.put("profile", clientProfile.trim());
                // payloadType
                profilePayLoadJson.put("payloadType", Integer.parseInt(clientPayloadType));
                validFailMsg = null;
            } catch (Exception exception) {
                validFailMsg = "get profile and payloadType failed";
            }
        }

        if (validFailMsg != null) {
            LogUtils.error("SdpUtil", validFailMsg);
        }

        JSONObject deviceInfoJson = new JSONObject();
        JSONObject clientSessionJson = new JSONObject();
        // 获取CPU型号
        String cpuModel = SystemPropertyUtils.get("ro.board.platform", Build.BOARD);
        try {
            clientSessionJson.put("sdkType", "Android");
            clientSessionJson.put("type", sessionDescription.type);
            clientSessionJson.put("sdp", sdp);
            clientSessionJson.put("isPlanB", false);
            // opt returns null for a key that was never set, and Android's JSONObject.put with a
            // null value removes the mapping, so failed extraction leaves these keys out.
            clientSessionJson.put("payloadType", profilePayLoadJson.opt("payloadType"));
            clientSessionJson.put("profile", profilePayLoadJson.opt("profile"));
            clientSessionJson.put("sdkVersion", "3.8.0");
            // 添加设备信息
            deviceInfoJson.put("client_cpu", cpuModel);
            clientSessionJson.put("deviceInfo", deviceInfoJson);
        } catch (Exception e) {
            // JSONException from put is rethrown unchecked, so callers see a RuntimeException
            // carrying the original message.
            throw new RuntimeException("getClientSession failed:" + e.getMessage());
        }

        return clientSessionJson.toString();


    }
}
