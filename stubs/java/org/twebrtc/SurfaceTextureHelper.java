/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import android.os.Handler;
import android.os.HandlerThread;

/** The capture thread of a camera: capturers post their frames on its handler. */
public class SurfaceTextureHelper {
    final HandlerThread thread;
    final Handler handler;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public Handler getHandler() {
        return handler;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }
}
