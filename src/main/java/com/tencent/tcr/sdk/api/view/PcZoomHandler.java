/*
 * Turns two-finger gestures on a view into pinch zoom and pan by changing the view's scale and
 * pivot, and reports each change to an optional ZoomListener. onTouch passes only events with more
 * than one pointer to doScalingView. On POINTER_DOWN it records the starting finger positions, and
 * on each MOVE it calls doingPivot. doingPivot either rescales, once the finger spacing has
 * changed by more than 100, or pans an already zoomed view by shifting its pivot inside bounds
 * widened by the zoom offset rect. Pointer-up and cancel clear the gesture state, and the last
 * view seen is kept for resetZoom.
 */
package com.tencent.tcr.sdk.api.view;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;

import java.util.Locale;

public class PcZoomHandler implements View.OnTouchListener {

    private static final String TAG = "PcZoomHandler";

    /**
     * 缩放系数，默认范围是1-5
     */
    private float mMinScale = 1.0f;
    private float mMaxScale = 5.0f;
    /**
     * 手势开始状态
     */
    private boolean mPressSecondFinger = false;
    /**
     * 多指初始触点
     */
    private float downX1 = 0.0f;
    private float downX2 = 0.0f;
    private float downY1 = 0.0f;
    private float downY2 = 0.0f;
    /**
     * 初始两指距离
     */
    private float mSpacing;
    private final PcTouchListener mTouchHandler;
    private boolean mNeedPivoted = false;
    private boolean mStartScaled = false;
    /**
     * 当前偏移量
     */
    private Rect mPinchOffset = new Rect();
    /**
     * 供宿主App中的组件模块回调ZoomHandler的缩放状态
     */
    private ZoomListener mZoomListener;

    private View mView;

    public PcZoomHandler(PcTouchListener touchHandler) {
        mTouchHandler = touchHandler;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Single-finger events return false so they stay with other handlers; multi-finger events
        // are consumed and their view is kept for resetZoom.
        if (event.getPointerCount() > 1) {
            doScalingView(view, event);
            mView = view;
            return true;
        }
        return false;
    }

    /**
     * 设置全屏缩放最大最小范围，min 必须大于0，max 必须大于1，否则保持原范围
     *
     * @param min 范围的最小系数
     * @param max 范围的最大系数
     */
    public void setZoomRatio(float min, float max) {
        // min is not checked against max: with min 3 and max 2, the clamp in doingPivot always
        // gives 2. The requested values are logged even when they are rejected.
        if (min > 0 && max > 1) {
            mMinScale = min;
            mMaxScale = max;
        }
        LogUtils.info(TAG, "scaling range[" + min + "," + max + "]");
    }

    /**
     * 手指操作缩放处理
     */
    private void doScalingView(@NonNull View view, @NonNull MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mPressSecondFinger = true;
                // Spacing and points come from pointers 0 and 1, so a third finger landing
                // restarts the gesture from those two pointers.
                mSpacing = getSpacing(event);
                downX1 = event.getX(0);
                downX2 = event.getX(1);
                downY1 = event.getY(0);
                downY2 = event.getY(1);
                // The pivot is moved to the finger midpoint only when zoom starts from an unscaled
                // view; an already zoomed view keeps its pivot.
                boolean isUnscaled = Math.abs(view.getScaleX() - 1.0f) < 0.0001;
                if (isUnscaled) {
                    mNeedPivoted = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until a second finger has gone down in this gesture.
                if (mPressSecondFinger) {
                    mTouchHandler.resetTouch();
                    doingPivot(view, event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                resetPressState();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Down points are cleared only when the last finger lifts or the gesture is
                // cancelled, not on POINTER_UP.
                downX1 = downX2 = downY1 = downY2 = 0f;
                resetPressState();
                break;
            default:
                LogUtils.debug(TAG, String.format(Locale.ENGLISH, "do not handle doScalingView for event:%s", event));
                break;
        }
    }

    private void doingPivot(@NonNull View view, MotionEvent event) {
        float newSpacing = getSpacing(event);
        float delta = newSpacing - mSpacing;
        // The spacing change becomes a scale step relative to view width and is added to the
        // current scale. Example: with width 1000, delta 200 gives 0.2, so scale 1.0 becomes 1.2.
        // Delta -200 gives -0.2, boosted to -0.3 for shrinking, so scale 2.0 becomes 1.7.
        float scale = delta / view.getWidth();
        if (delta < 0 && Math.abs(scale) > 0.01f) {
            scale *= 1.5f;
        }
        scale += view.getScaleX();
        // Zoom starts only after a spread of more than 100, or a pinch of more than 100 while both
        // scales exceed 1.1. Once started, mStartScaled keeps scaling on every move until the
        // fingers lift, even below those thresholds.
        boolean canScale = delta > 100f;
        boolean canShrink = delta < -100f && view.getScaleX() > 1.1 && view.getScaleY() > 1.1;
        if (canScale || canShrink) {
            mStartScaled = true;
        }
        if (mStartScaled) {
            if (mNeedPivoted && delta > 100f) {
                setPivot(view, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                mNeedPivoted = false;
            }
            // Clamped to the setZoomRatio range: with the default 1-5, a computed 5.4 becomes 5.
            scale = Math.min(Math.max(scale, mMinScale), mMaxScale);
            setScale(view, scale);
        } else if (view.getScaleX() > 1) {
            // Midpoint movement since the last move (or POINTER_DOWN), whose points are kept for
            // the next one. It is negated so the pivot moves against the fingers.
            float offsetX = (event.getX(0) + event.getX(1) - downX1 - downX2) / 2;
            float offsetY = (event.getY(0) + event.getY(1) - downY1 - downY2) / 2;
            setSelfPivot(view, -offsetX, -offsetY);
            downX1 = event.getX(0);
            downX2 = event.getX(1);
            downY1 = event.getY(0);
            downY2 = event.getY(1);
        }
    }

    /**
     * 计算两个点之间距离
     */
    private float getSpacing(float x1, float x2, float y1, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    private float getSpacing(@NonNull MotionEvent event) {
        return getSpacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
    }

    private void resetPressState() {
        // resetTouch is called and scaling ends only if a second finger was recorded, so repeated
        // up events don't call resetTouch again.
        if (mPressSecondFinger) {
            mTouchHandler.resetTouch();
            mStartScaled = false;
        }
        mPressSecondFinger = false;
    }

    private void setPivot(@NonNull View view, float pivotX, float pivotY) {
        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
        if (mZoomListener != null) {
            mZoomListener.onPivot(pivotX, pivotY);
        }
    }


    private void setScale(View view, float scale) {
        // mView is still null when resetZoom runs before any multi-finger touch; the listener is
        // notified regardless.
        if (view != null) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        if (mZoomListener != null) {
            mZoomListener.onZoom(scale);
        }
    }

    private void setSelfPivot(@NonNull View view, float pivotX, float pivotY) {
        // The pan offset is added to the current pivot. Each result is then clamped by its sign:
        // negatives no lower than minus the left or top offset, positives no higher than width or
        // height plus the right or bottom offset. Example: pivot (10, 5) moved by (-30, -20) with
        // an empty offset gives (-20, -15), then (0, 0).
        pivotX += view.getPivotX();
        pivotY += view.getPivotY();

        float maxX = view.getWidth() + mPinchOffset.right;
        float maxY = view.getHeight() + mPinchOffset.bottom;
        if (pivotX < 0 && pivotY < 0) {
            pivotX = Math.max(-mPinchOffset.left, pivotX);
            pivotY = Math.max(-mPinchOffset.top, pivotY);
        } else if (pivotX > 0 && pivotY < 0) {
            pivotY = Math.max(-mPinchOffset.top, pivotY);
            pivotX = pivotX > maxX ? maxX : pivotX;
        } else if (pivotX < 0 && pivotY > 0) {
            pivotX = Math.max(-mPinchOffset.left, pivotX);
            pivotX = Math.min(pivotX, 0);
            pivotY = pivotY > maxY ? maxY : pivotY;
        } else {
            pivotX = pivotX > maxX ? maxX : pivotX;
            pivotY = pivotY > maxY ? maxY : pivotY;
        }
        // The listener hears onPivot only when the clamped pivot actually differs.
        if (pivotX != view.getPivotX() || pivotY != view.getPivotY()) {
            setPivot(view, pivotX, pivotY);
        }
    }

    public void resetZoom() {
        // The listener receives onZoom(1) even if no view has been recorded yet; the offset in use
        // afterwards is the one from before the call.
        Rect oldOffset = mPinchOffset;
        setZoomOffset(new Rect());
        setScale(mView, 1);
        mPinchOffset = oldOffset;
    }

    /**
     * 设置缩放的白边偏移量，左上右下四边的距离
     */
    public void setZoomOffset(Rect offset) {
        // The caller's Rect object itself is stored, so later changes to it alter the pan bounds.
        mPinchOffset = offset;
    }

    public void setZoomListener(ZoomListener listener) {
        mZoomListener = listener;
    }

    /**
     * 缩放状态监听器
     */
    public interface ZoomListener {
        /**
         * 缩放回调
         */
        void onZoom(float scale);

        /**
         * 中心点偏移回调
         */
        void onPivot(float pivotX, float pivotY);
    }
}
