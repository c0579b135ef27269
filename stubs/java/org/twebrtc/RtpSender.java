/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

/** The sending side of a transceiver: its local track and encoding parameters (the stand-in sends no media). */
public class RtpSender {
    private volatile MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender() {
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    public MediaStreamTrack track() {
        return track;
    }

    public boolean setTrack(MediaStreamTrack newTrack, boolean takeOwnership) {
        track = newTrack;
        return true;
    }

    public synchronized RtpParameters getParameters() {
        return parameters.copy();
    }

    public synchronized boolean setParameters(RtpParameters params) {
        if (params == null || params.encodings.size() != parameters.encodings.size()) {
            return false;
        }
        parameters = params.copy();
        return true;
    }
}
