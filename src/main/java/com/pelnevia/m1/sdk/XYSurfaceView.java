/*
 * Video view that turns touches into TouchListener calls carrying pixel coordinates clamped to the
 * view and positions normalized to 0..1. onTouch runs under the instance lock, records the pointer
 * count, action index and pointer id, copies the event and queues it on a single-thread executor.
 * The queued task restores those fields under the same lock and calls dispatch, which reports
 * starts, moves and ends. onLayout sets the bounds used for clamping.
 */
package com.pelnevia.m1.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.m1.config.TouchListener;
import com.pelnevia.m1.config.TouchPoint;
import com.pelnevia.playerlib.VideoPlayerView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XYSurfaceView extends VideoPlayerView {
    /**
     * A single thread keeps listener calls in the order the touches arrived.
     */
    private final ExecutorService touchExecutor = Executors.newSingleThreadExecutor();
    /**
     * The bounds from minX to rangeY are set by onLayout to the view's own size, with the minimums
     * at 0.
     */
    private int maxX;
    private int maxY;
    private int minX;
    private int minY;
    private int rangeX;
    private int rangeY;
    /**
     * Written by onTouch, then overwritten by the queued task before dispatch, both under the
     * instance lock.
     */
    private int pointerCount;
    private int activePointerId;
    private int actionIndex;
    private boolean touchEnabled;
    private TouchListener touchListener;
    /**
     * Results of clampTouch for the last start or end; moves do not update them.
     */
    public float normX;
    public float normY;
    public float pressure = 1.0F;
    public float touchSize = 0.0F;
    public float touchX;
    public float touchY;

    public XYSurfaceView(Context context) {
        this(context, null);
    }

    public XYSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Routes every touch on this view through the synchronized onTouch.
        touchHandler = (v, event) -> onTouch(v, event);
        setOnTouchListener(touchHandler);
    }

    private final View.OnTouchListener touchHandler;

    /**
     * Works on copies and leaves the shared touch fields alone, so the per-pointer loop in a move
     * can use it. In a 1080x1920 view, (-20, 960) clamps to (0, 960) and gives (0.0, 0.5).
     */
    private NormPoint normalizeTouch(float x, float y) {
        NormPoint point = new NormPoint();
        if (x < minX) {
            x = minX;
        }
        if (x > maxX) {
            x = maxX;
        }
        if (y < minY) {
            y = minY;
        }
        if (y > maxY) {
            y = maxY;
        }
        point.normX = (x - minX) / rangeX;
        point.normY = (y - minY) / rangeY;
        return point;
    }

    /**
     * Clamps the shared touchX and touchY in place, then normalizes them. In a 1080-wide view,
     * touchX 1200 becomes 1080 and normX becomes 1.0.
     */
    private void clampTouch() {
        if (touchX < minX) {
            touchX = minX;
        }
        if (touchX > maxX) {
            touchX = maxX;
        }
        if (touchY < minY) {
            touchY = minY;
        }
        if (touchY > maxY) {
            touchY = maxY;
        }
        normX = (touchX - minX) / rangeX;
        normY = (touchY - minY) / rangeY;
    }

    private void dispatchAsync(int type, MotionEvent event) {
        // onTouch caps pointerCount at 10, so an 11th pointer, at index 10, is dropped here.
        if (actionIndex < 0 || actionIndex >= pointerCount) {
            return;
        }
        // The framework recycles the event once onTouch returns, and the next event rewrites the
        // pointer fields, so the task works on its own copies of both.
        MotionEvent copy = MotionEvent.obtain(event);
        int count = pointerCount;
        int pointerId = activePointerId;
        int index = actionIndex;
        touchExecutor.execute(() -> {
            synchronized (this) {
                pointerCount = count;
                activePointerId = pointerId;
                actionIndex = index;
                dispatch(type, copy);
            }
            // The copy is recycled after dispatch returns, outside the lock.
            copy.recycle();
        });
    }

    /**
     * Types 0 and 4 read the event's first pointer and types 1 and 3 read the pointer at
     * actionIndex. Starts and ends go through clampTouch, while type 2 reports every pointer in
     * one batch. touchListener is called without a null check, so it must be set before touches
     * are enabled.
     */
    private void dispatch(int type, MotionEvent event) {
        switch (type) {
            case 0: // DOWN
                touchX = event.getX();
                touchY = event.getY();
                pressure = event.getPressure();
                try {
                    touchSize = event.getSize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clampTouch();
                touchListener.onPointerStart(pointerCount, activePointerId, touchX, touchY, pressure, touchSize, normX, normY);
                break;
            case 1: // POINTER_DOWN
                touchX = event.getX(actionIndex);
                touchY = event.getY(actionIndex);
                pressure = event.getPressure(actionIndex);
                try {
                    touchSize = event.getSize(actionIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clampTouch();
                touchListener.onPointerStart(pointerCount, activePointerId, touchX, touchY, pressure, touchSize, normX, normY);
                break;
            case 2: // MOVE
                // The batch size comes from the event itself, not the capped pointerCount.
                int count = event.getPointerCount();
                TouchPoint[] points = new TouchPoint[count];
                for (int i = 0; i < count; i++) {
                    int id = event.getPointerId(i);
                    float x = event.getX(i);
                    float y = event.getY(i);
                    float p = event.getPressure(i);
                    float sz = event.getSize(i);
                    NormPoint tp = normalizeTouch(x, y);
                    points[i] = new TouchPoint(id, x, y, p, sz, tp.normX, tp.normY);
                }
                touchListener.onTouchBatch(count, points);
                break;
            case 3: // POINTER_UP
                touchX = event.getX(actionIndex);
                touchY = event.getY(actionIndex);
                pressure = event.getPressure(actionIndex);
                try {
                    touchSize = event.getSize(actionIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clampTouch();
                touchListener.onPointerEnd(pointerCount, activePointerId, touchX, touchY, pressure, touchSize, normX, normY);
                break;
            case 4: // UP
                touchX = event.getX();
                touchY = event.getY();
                pressure = event.getPressure();
                try {
                    touchSize = event.getSize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clampTouch();
                touchListener.onPointerEnd(pointerCount, activePointerId, touchX, touchY, pressure, touchSize, normX, normY);
                break;
        }
    }

    /**
     * When touch is disabled the event falls back to the default view handling and is not
     * forwarded.
     */
    private synchronized boolean onTouch(View v, MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        pointerCount = event.getPointerCount();
        LogUtils.info("OnTouchListener event:" + event);

        // Ten pointers at most are tracked for starts and ends.
        if (pointerCount > 10) {
            pointerCount = 10;
        }
        actionIndex = event.getActionIndex();
        activePointerId = event.getPointerId(actionIndex);
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dispatchAsync(0, event);
                break;
            case MotionEvent.ACTION_UP:
                dispatchAsync(4, event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                dispatchAsync(3, event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                dispatchAsync(1, event);
                break;
            case MotionEvent.ACTION_MOVE:
                dispatchAsync(2, event);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Every pointer still down ends, the last first, as pointer ups and an up would.
                for (; pointerCount > 1; pointerCount--) {
                    // With three pointers this sends pointer ups at indexes 2 and 1, then an up at
                    // index 0; each queued copy carries the count current at that step.
                    actionIndex = pointerCount - 1;
                    activePointerId = event.getPointerId(actionIndex);
                    dispatchAsync(3, event);
                }
                actionIndex = 0;
                activePointerId = event.getPointerId(0);
                dispatchAsync(4, event);
                break;
        }
        // All actions are consumed, including ones not listed above, which are never forwarded.
        return true;
    }


    /**
     * Focus follows the flag, so the view can only take focus while it accepts touches.
     */
    public void setTouchEnabled(boolean enable) {
        touchEnabled = enable;
        setFocusable(enable);
        setFocusableInTouchMode(enable);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Touches already queued are still delivered; a detached view takes no more.
        touchExecutor.shutdown();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Touches come in view coordinates, so the bounds are the view's own area.
        minX = 0;
        minY = 0;
        // For layout bounds 0..1080 by 0..1920, maxX and rangeX become 1080, and maxY and rangeY
        // become 1920.
        maxX = right - left;
        maxY = bottom - top;
        rangeX = maxX - minX;
        rangeY = maxY - minY;
    }

    /**
     * Replaces any earlier listener; the queued tasks read the field when they run.
     */
    public void setTouchViewListener(TouchListener listener) {
        touchListener = listener;
    }

    /**
     * Has a private constructor, so only this class creates them.
     */
    public static class NormPoint {
        public float normX;
        public float normY;

        private NormPoint() {}
    }
}
