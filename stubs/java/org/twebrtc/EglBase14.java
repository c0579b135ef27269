/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import android.opengl.EGLContext;

public interface EglBase14 extends EglBase {
    interface Context extends EglBase.Context {
        /** Null: the stand-in makes no native EGL context. */
        EGLContext getRawContext();
    }

    final class Plain implements EglBase14 {
        private final Context context = new Context() {
            @Override
            public EGLContext getRawContext() {
                return null;
            }
        };

        @Override
        public Context getEglBaseContext() {
            return context;
        }

        @Override
        public void release() {
        }
    }
}
