/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import java.util.LinkedHashMap;
import java.util.Map;

public class H264Utils {
    /** The H.264 fmtp parameters of RFC 6184: constrained high (640c1f) or constrained baseline (42e01f). */
    public static Map<String, String> getDefaultH264Params(boolean highProfile) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", highProfile ? "640c1f" : "42e01f");
        return params;
    }

    /** The stand-in's decoders take no B-frames. */
    public static boolean isBFrameEnabled() {
        return false;
    }
}
