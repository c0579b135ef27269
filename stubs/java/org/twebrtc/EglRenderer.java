/* Stand-in for a WebRTC engine (org.twebrtc), written from this project's callers; see PeerConnection. */
package org.twebrtc;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Renders the frames it is given into an EGL surface, on its own thread. There is no GL here: a
 * frame counts as rendered when a surface is attached when its turn comes; without one it is
 * dropped. Only the newest frame waits for its turn. The events tell of the first frame rendered
 * (again after resetState()) and of each change of the rendered size or rotation.
 */
public class EglRenderer implements VideoSink {
    public enum ScaleType { SCALE_FILL, SCALE_FIT, SCALE_CROP }

    protected final String name;
    private final Object lock = new Object();
    private HandlerThread thread;
    private Handler handler;
    private VideoFrame pendingFrame;
    private RendererCommon.RendererEvents events;
    private RendererCommon.GlDrawer drawer;
    private Object surface;
    private boolean firstFrameRendered;
    private int width;
    private int height;
    private int rotation;
    public volatile long framesDropped;
    public volatile long framesRendered;

    private final Runnable renderTask = new Runnable() {
        @Override
        public void run() {
            VideoFrame frame;
            synchronized (lock) {
                frame = pendingFrame;
                pendingFrame = null;
            }
            if (frame == null) {
                return;
            }
            if (surface == null) {
                framesDropped++;
            } else {
                framesRendered++;
                int w = frame.getRotatedWidth();
                int h = frame.getRotatedHeight();
                RendererCommon.RendererEvents e = events;
                if (e != null && (w != width || h != height || frame.getRotation() != rotation)) {
                    e.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
                            frame.getRotation());
                }
                width = w;
                height = h;
                rotation = frame.getRotation();
                if (!firstFrameRendered) {
                    firstFrameRendered = true;
                    if (e != null) {
                        e.onFirstFrameRendered();
                    }
                }
            }
            frame.release();
        }
    };

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events, int[] configAttributes,
                     RendererCommon.GlDrawer drawer) {
        synchronized (lock) {
            if (handler != null) {
                throw new IllegalStateException(name + "Already initialized");
            }
            this.events = events;
            this.drawer = drawer;
            thread = new HandlerThread(name + "EglRenderer");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /** Makes the EGL surface on a Surface, SurfaceHolder or SurfaceTexture. */
    public void createEglSurface(final Object target) {
        boolean posted = post(new Runnable() {
            @Override
            public void run() {
                surface = target;
            }
        });
        if (!posted) {
            surface = target;
        }
    }

    /** Drops the EGL surface; completion runs on the render thread once it is gone. */
    public void releaseEglSurface(final Runnable completion) {
        boolean posted = post(new Runnable() {
            @Override
            public void run() {
                surface = null;
                completion.run();
            }
        });
        if (!posted) {
            surface = null;
            completion.run();
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (lock) {
            if (handler == null) {
                return;
            }
            if (pendingFrame != null) {
                pendingFrame.release();
                framesDropped++;
            }
            frame.retain();
            pendingFrame = frame;
            handler.post(renderTask);
        }
    }

    /** The next rendered frame counts as the first again and reports its size. */
    public void resetState() {
        post(new Runnable() {
            @Override
            public void run() {
                firstFrameRendered = false;
                width = 0;
                height = 0;
            }
        });
    }

    /** With nothing drawn, the layout, scale and rotation of the drawing have nothing to act on. */
    public void setLayoutAspectRatio(float layoutAspectRatio) {
    }

    public void setScaleType(ScaleType scaleType) {
    }

    public void setDegree(int degree) {
    }

    public void release() {
        final HandlerThread t;
        synchronized (lock) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    surface = null;
                    drawer.release();
                }
            });
            handler = null;
            t = thread;
            thread = null;
            if (pendingFrame != null) {
                pendingFrame.release();
                pendingFrame = null;
            }
        }
        t.quitSafely();
    }

    private boolean post(Runnable r) {
        synchronized (lock) {
            return handler != null && handler.post(r);
        }
    }
}
