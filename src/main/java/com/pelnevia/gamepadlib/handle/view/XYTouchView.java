/*
 * An on-screen joystick that draws a pad bitmap centred on (centerX, centerY) and a thumb bitmap
 * at (thumbX, thumbY). A down event starts a drag according to padStyle. Moves keep the thumb
 * within a circle around the centre and report offsets normalised to the pad's half-size to a
 * PadListener. Up or cancel restores the centre and animates the thumb to (targetX, targetY). Both
 * bitmaps, the size fields and the targets must be set by the caller: onDraw skips drawing while
 * padBitmap is null, and a drag dereferences both bitmaps.
 */
package com.pelnevia.gamepadlib.handle.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelnevia.baselib.utils.GeometryUtils;

import listener.PadListener;
import style.PadStyle;

public class XYTouchView extends View {

    public Bitmap padBitmap, thumbBitmap;

    public PadStyle padStyle = PadStyle.FIXED; // 按键样式
    public boolean keepOnEdge; // 拖动范围边缘
    public boolean dragging; // 拖动标记

    /**
     * Top-left corner of the thumb bitmap, not its centre.
     */
    public float thumbX;
    public float thumbY;
    public int padWidth, padDiameter;
    public int thumbWidth, thumbHeight;
    public float centerX, centerY;

    /**
     * Top-left thumb position that the release animation ends at.
     */
    public float targetX, targetY;
    public ValueAnimator xAnimator, yAnimator;

    public PadListener listener;

    public XYTouchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XYTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setPadStyle(PadStyle padStyle) {
        this.padStyle = padStyle;
    }

    public void setListener(PadListener listener) {
        this.listener = listener;
    }

    /**
     * Two separate 200ms animators move each coordinate from where it is now to its target, and
     * each update redraws. onThumbReset fires when the animation starts, not when it ends.
     */
    public final void resetThumb() {
        xAnimator = new ValueAnimator();
        xAnimator.setFloatValues(thumbX, targetX);
        xAnimator.setDuration(200);
        xAnimator.start();
        xAnimator.addUpdateListener(this::onThumbXUpdate);

        yAnimator = new ValueAnimator();
        yAnimator.setFloatValues(thumbY, targetY);
        yAnimator.setDuration(200);
        yAnimator.start();
        yAnimator.addUpdateListener(this::onThumbYUpdate);

        if (listener != null) {
            listener.onThumbReset();
        }
    }

    private void onThumbXUpdate(ValueAnimator animation) {
        thumbX = (float) animation.getAnimatedValue();
        invalidate();
    }

    private void onThumbYUpdate(ValueAnimator animation) {
        thumbY = (float) animation.getAnimatedValue();
        invalidate();
    }

    /**
     * 拖动圆球到指定坐标
     *
     * @param x 触摸点x坐标
     * @param y 触摸点y坐标
     */
    public final void moveThumbTo(float x, float y) {
        // Subtracting half the bitmap size puts the thumb's centre under the point; the shift
        // halves in integers, so a width of 81 shifts by 40.
        thumbX = x - (thumbBitmap.getWidth() >> 1);
        thumbY = y - (thumbBitmap.getHeight() >> 1);
        invalidate();

        if (listener != null) {
            // mx grows to the right and my grows upward, because y is inverted. With a 200px pad
            // centred at (100, 100), the point (150, 40) gives mx = 0.5 and my = 0.6.
            double mx = (double) (x - centerX) / (padBitmap.getWidth() >> 1);//-1~1
            double my = (double) (centerY - y) / (padBitmap.getHeight() >> 1);//-1~1
            listener.onThumbMoved(mx, my);
        }
    }

    /**
     * 移动拖动圆球
     *
     * @param ev 触摸事件
     */
    public final void handleTouchMove(MotionEvent ev) {
        // Removing the update listeners stops a running return animation from overwriting thumbX
        // and thumbY while the finger drags again.
        if (xAnimator != null && yAnimator != null) {
            xAnimator.removeAllUpdateListeners();
            yAnimator.removeAllUpdateListeners();
        }

        float dis = (float) GeometryUtils.distance(centerX, centerY, ev.getX(), ev.getY());//触点到底盘中心距离
        // The largest distance the thumb centre may move while the whole thumb stays on the pad; a
        // 200px pad with a 60px thumb gives 70.
        double max = (padBitmap.getWidth() - thumbBitmap.getWidth()) >> 1;//单方向最大偏移量

        if (dis <= max) {
            moveThumbTo(ev.getX(), ev.getY());
        } else {
            double split = max;
            if (keepOnEdge) {
                //如果要保证底盘圆边拖动点在底盘上时，直接按照底盘+1/2摇轴长度Thumb
                split = max + (thumbBitmap.getWidth() >> 1);
            }
            // The centre, the touch point and split go to GeometryUtils.offsetPoint, and its
            // result becomes the thumb position. With keepOnEdge, split in the 200/60 example is
            // 70 + 30 = 100, the pad's radius.
            double[] points = GeometryUtils.offsetPoint(centerX, centerY, ev.getX(), ev.getY(), split);

            moveThumbTo((float) points[0], (float) points[1]);
        }
    }


    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Nothing is drawn until the pad bitmap exists and the view has been laid out with a
        // width.
        if (padBitmap == null || getWidth() <= 0) {
            return;
        }

        canvas.drawBitmap(
                padBitmap,
                (centerX - (padBitmap.getWidth() >> 1)),
                (centerY - (padBitmap.getHeight() >> 1)),
                null);

        canvas.drawBitmap(thumbBitmap, thumbX, thumbY, null);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // Both coordinates return to half of padDiameter, e.g. (100, 100) for 200. This
            // happens for every release, even when no drag was active.
            centerY = centerX = (padDiameter >> 1);
            resetThumb();
            if (listener != null) {
                listener.onThumbReleased();
            }

            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Ordinal 0 moves the pad centre to the touch point, ordinal 1 accepts only touches on
            // the thumb at the current centre, and any other style consumes the touch without
            // starting a drag.
            int ordinal = padStyle.ordinal();
            if (ordinal == 0) {
                // the pad follows the finger: its center moves to the touch point
                if (event.getX() > (padWidth >> 1) + (thumbWidth >> 1)) {
                    return false;
                }

                if (event.getY() < (thumbHeight >> 1)) {
                    return false;
                }

                centerX = event.getX();
                centerY = event.getY();
            } else if (ordinal == 1) {
                // only touches on the thumb start a drag
                if (event.getX() < centerX - (thumbWidth >> 1) ||
                        event.getX() > centerX + (thumbWidth >> 1) ||
                        event.getY() < centerY - (thumbHeight >> 1) ||
                        event.getY() > centerY + (thumbHeight >> 1)) {
                    return false;
                }

                // onThumbPressed is called only in this style; a finger-follow start gives no
                // press callback.
                if (listener != null) {
                    listener.onThumbPressed();
                }
            } else {
                return true;
            }

            // Setting this lets later MOVE events reach handleTouchMove; the down event itself
            // also moves the thumb to the touch point.
            dragging = true;

        } else if (!dragging) {
            // Moves without a started drag are consumed but change nothing.
            return true;
        }


        handleTouchMove(event);
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabling during a drag animates the thumb back and calls onThumbReset, but does not
        // call onThumbReleased.
        if (!enabled && dragging) {
            dragging = false;
            resetThumb();
        }
    }


}
