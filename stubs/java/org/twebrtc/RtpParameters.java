/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public enum DegradationPreference { MAINTAIN_RESOLUTION }

    public static class Encoding {
        public Integer maxFramerate;
        public Integer minBitrateBps;
        public Integer maxBitrateBps;

        Encoding copy() {
            Encoding e = new Encoding();
            e.maxFramerate = maxFramerate;
            e.minBitrateBps = minBitrateBps;
            e.maxBitrateBps = maxBitrateBps;
            return e;
        }
    }

    public final List<Encoding> encodings = new ArrayList<>();
    public DegradationPreference degradationPreference;

    /** Each getParameters() hands out a copy; only setParameters() changes the sender. */
    RtpParameters copy() {
        RtpParameters p = new RtpParameters();
        for (Encoding e : encodings) {
            p.encodings.add(e.copy());
        }
        p.degradationPreference = degradationPreference;
        return p;
    }
}
