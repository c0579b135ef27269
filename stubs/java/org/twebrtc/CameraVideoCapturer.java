/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import android.content.Context;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    /**
     * A camera of the device as the engine sees it. No picture is taken here: while capturing it
     * gives I420 frames of the asked size and rate, on the helper's thread, to the observer.
     */
    final class Plain implements CameraVideoCapturer, Runnable {
        private SurfaceTextureHelper helper;
        private CapturerObserver observer;
        private volatile boolean capturing;
        private volatile int width;
        private volatile int height;
        private volatile int framerate;
        private int count;

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.helper = helper;
            this.observer = observer;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            changeCaptureFormat(width, height, framerate);
            capturing = true;
            helper.getHandler().post(this);
        }

        @Override
        public void run() {
            if (!capturing) {
                return;
            }
            VideoFrame frame = new VideoFrame(new VideoFrame.PlanarBuffer(width, height, 16 + (count++ * 8) % 220), 0,
                    System.nanoTime());
            observer.onFrameCaptured(frame);
            frame.release();
            helper.getHandler().postDelayed(this, 1000L / Math.max(1, framerate));
        }

        @Override
        public void stopCapture() {
            capturing = false;
            if (helper != null) {
                helper.getHandler().removeCallbacks(this);
            }
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public boolean isScreencast() {
            return false;
        }
    }
}
