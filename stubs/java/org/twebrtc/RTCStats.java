/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import java.util.Map;

/** One object of a standard stats report, e.g. type "candidate-pair" or "inbound-rtp". */
public class RTCStats {
    public final String type;
    public final Map<String, Object> members;

    public RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
