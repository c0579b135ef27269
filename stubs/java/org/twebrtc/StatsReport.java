/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

/** A legacy stats report: one object of the connection, its values as name/value strings. */
public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final Value[] values;

    public StatsReport(Value[] values) {
        this.values = values;
    }
}
