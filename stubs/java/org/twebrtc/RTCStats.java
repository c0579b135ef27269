/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import java.util.Map;

/** One object of a standard stats report, e.g. type "transport", "data-channel" or "inbound-rtp". */
public class RTCStats {
    public final long timestampUs;
    public final String type;
    public final String id;
    public final Map<String, Object> members;

    public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
