/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes the frames a capturer gives it to the tracks made from it. */
public class VideoSource extends MediaSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (!disposed) {
                for (VideoTrack track : tracks) {
                    track.deliver(frame);
                }
            }
        }
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }
}
