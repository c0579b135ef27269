/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import java.nio.ByteBuffer;

/**
 * A channel carried over its connection's one socket (see PeerConnection). It opens when the
 * connection is up, sends while open and hears the frames the other end sends on its label.
 */
public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final PeerConnection pc;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection pc, String label) {
        this.pc = pc;
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    /** Sends the buffer's remaining bytes as one frame; false unless the channel is open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        byte[] payload = new byte[buffer.data.remaining()];
        buffer.data.get(payload);
        return pc.transportSend(label, buffer.binary, payload);
    }

    public void dispose() {
        observer = null;
        state = State.CLOSED;
        pc.removeChannel(this);
    }

    /** Runs on the connection's signaling thread. */
    void setState(State newState) {
        state = newState;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    /** Runs on the connection's signaling thread. */
    void receive(boolean binary, byte[] payload) {
        Observer o = observer;
        if (o != null) {
            o.onMessage(new Buffer(ByteBuffer.wrap(payload), binary));
        }
    }
}
