/*
 * Turns touches on the session's render view into remote mouse input. Multi-finger events go to a
 * zoom handler. Single-finger events first move the cursor, then are classified as a click, drag,
 * long press or double click. When the remote cursor is showing, the touch point (absolute, or
 * accumulated from deltas in relative mode) positions a locally drawn cursor and is sent as an
 * absolute position scaled to a 0..8192 range. When it is hidden, only scaled deltas are sent.
 * Taps are timed with delayed Handler messages. The viewport size comes from ViewPort updates, the
 * cursor image from session events, and both feed the cursor drawing.
 */
package com.tencent.tcr.sdk.api.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.component.utils.Logger;
import com.tencent.component.utils.ThreadUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.data.CursorImageInfo;
import com.tencent.tcr.sdk.api.data.RemoteDesktopInfo;
import com.tencent.tcr.sdk.hide.AppContextHolder;
import com.tencent.tcr.sdk.hide.TcrSessionInternal;
import com.tencent.tcr.sdk.hide.ViewPort;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * 触摸控制类
 *
 */
public class PcTouchListener implements View.OnTouchListener, Observer {
    public static final int LONG_PRESS = 1; // 标记长按
    public static final int SINGLE_CLICK = 2; // 标记单击
    private static final String TAG = "PcTouchListener";
    /**
     * Size of the remote coordinate space: view pixels are scaled by MAXVALUE divided by the
     * viewport size before being sent.
     */
    private static final int MAXVALUE = 8192;
    private OnClickListener mShortClickListener;
    private OnClickListener mLongClickListener;
    private OnDoubleClickListener mDoubleClickListener;
    /**
     * Previous single-finger event, used to compute per-event deltas; cleared on UP/CANCEL so a
     * new gesture starts with a zero delta.
     */
    private TouchEvent mLastTouch;
    /**
     * True from a tap's DOWN until its click is resolved; a second DOWN while it is still set
     * counts as a double click.
     */
    private boolean mIsClicking = false;
    private boolean mIsLongPressed = false;
    private float mTouchDownX;
    private float mTouchDownY;
    private float mClickingPosX;
    private float mClickingPosY;
    private int mViewPortWidth; // 记录视口的宽度
    private int mViewPortHeight; // 记录视口的高度
    private boolean mIsMoving = false; // 标记是否触发移动状态
    private int mHotSpotX; // 光标热点的x偏移
    private int mHotSpotY; // 光标热点的y偏移
    /**
     * -1 means no event has been seen yet; the first event then receives half the render view size
     * as its delta, and the value is set to 0 afterwards.
     */
    private int mInitMovementX = -1;
    private int mInitMovementY = -1;
    private Bitmap mCursorBitmap; // 鼠标样式图片
    private boolean mDoubleClickFinished; // 判断第一次双击事件是否结束
    private TcrSessionInternal mSession;
    /**
     * Local cursor position in view pixels; in relative mode it is built up from scaled deltas.
     */
    private float mAccumulatedX; // 记录累计的x值
    private float mAccumulatedY; // 记录累计的y值
    /**
     * Becomes true after the first successful updateCursor, so the cursor is centred only once.
     */
    private boolean mIsCursorShown = false;
    private boolean mIsRelativeMove = false;
    private float mMoveSensitivity = 1.0f;
    private boolean mCursorVisibility = true;

    private PcZoomHandler mPcZoomHandler;

    // 监听光标图像的变化
    private final TcrSession.Observer mSessionObserver = new TcrSession.Observer() {
        @Override
        public void onEvent(TcrSession.Event event, Object eventData) {
            switch (event) {
                // Only cursor image events are handled; an event with a null bitmap keeps the
                // previous cursor image and hot spot.
                case CURSOR_IMAGE_INFO: {
                    CursorImageInfo cursorImageInfo = (CursorImageInfo) eventData;
                    if (cursorImageInfo == null) {
                        Logger.warn(TAG, "onEvent() EVENT_CURSOR_IMAGE_INFO, eventData=null");
                    } else if (cursorImageInfo.cursorBitmap != null) {
                        mHotSpotX = cursorImageInfo.hotSpotX;
                        mHotSpotY = cursorImageInfo.hotSpotY;
                        mCursorBitmap = cursorImageInfo.cursorBitmap;

                        // Cursor events may arrive off the UI thread. The fields are stored here,
                        // but touching the render view is posted to the UI thread, where it is
                        // skipped if the listener was released meanwhile.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSession != null) {
                                    updateCursor();
                                }
                            }
                        });

                    } else {
                        Logger.warn(TAG, "onEvent() EVENT_CURSOR_IMAGE_INFO cursorBitmap=null");
                    }
                }
                break;

                default:
                    break;
            }
        }
    };

    // handle 点击和长按事件
    public final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Fires when a press is held for the long-press timeout without moving past the
                // slop; it also drops any pending single click.
                case LONG_PRESS:
                    mIsLongPressed = true;
                    longClickDown();
                    mHandler.removeMessages(PcTouchListener.SINGLE_CLICK);
                    break;
                // Fires one tap timeout after an UP with no second DOWN in between, and sends the
                // whole click as a down followed by an up.
                case SINGLE_CLICK:
                    clickDown();
                    clickUp();
                    break;
                default:
                    Logger.info(TAG, String.format(Locale.ENGLISH, "do not handle Message for what:%d.", msg.what));
                    return true;
            }
            // Both handled messages end the tap, so a later DOWN starts a new tap instead of a
            // double click.
            mIsClicking = false;
            return true;
        }
    });

    /**
     * Both the short and long click listeners default to new PcClickListener instances, so the
     * long-press and double-click path in determineClickEvents is active unless the long listener
     * is replaced with null. The observers registered here are removed in release().
     */
    public PcTouchListener(@NonNull TcrSession session) {
        mPcZoomHandler = new PcZoomHandler(this);
        mShortClickListener = new PcClickListener(session);
        mLongClickListener = new PcClickListener(session);
        mSession = (TcrSessionInternal) session;
        mSession.addObserver(mSessionObserver);
        ViewPort.getInstance().addObserver(this);
    }

    /**
     * Uses the squared distance from the DOWN point to avoid a square root. For example, with a
     * slop of 16 the threshold is 256, and a delta of (10,13) gives 269, which counts as moved. If
     * reading the pointer throws, control falls through to the default case and the event counts
     * as not moved.
     */
    private static boolean isMoved(float downX, float downY, @NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int touchSlop = ViewConfiguration.get(AppContextHolder.context).getScaledTouchSlop();
                int threshold = touchSlop * touchSlop;
                try {
                    int deltaX = (int) (downX - event.getX(0));
                    int deltaY = (int) (downY - event.getY(0));
                    int distanceSquared = deltaX * deltaX + deltaY * deltaY;
                    return distanceSquared > threshold;
                } catch (Exception ign) {
                }
            default:
                return false;
        }
    }

    // 判断当前事件方式，移动或点击
    private int actionType(MotionEvent event) {
        // Returns 2 for MOVE, 0 for DOWN, and 1 for every other action.
        return (event.getActionMasked() == MotionEvent.ACTION_MOVE) ? 2
                : (event.getActionMasked() == MotionEvent.ACTION_DOWN) ? 0 : 1;
    }

    private void clickDown() {
        Logger.info(TAG, "click down.");
        if (mShortClickListener != null) {
            mShortClickListener.onClickDown();
        }
    }

    private void clickUp() {
        Logger.info(TAG, "click up.");
        if (mShortClickListener != null) {
            mShortClickListener.onClickUp();
        }
    }

    /**
     * Runs after processTouchEvent for each single-finger event, so the cursor has already moved
     * when a click is sent.
     */
    private void determineClickEvents(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsMoving = false;
                // With neither listener set, there is nothing to wait for, so the button goes down
                // immediately.
                if (mLongClickListener == null && mDoubleClickListener == null) {
                    // 只处理单击down事件
                    clickDown();
                } else {
                    if (mIsClicking) { // 判断单击事件的结束
                        // 双击
                        mHandler.removeMessages(SINGLE_CLICK);
                        doubleClick();
                        mIsClicking = false;

                        mDoubleClickFinished = true; // 表示完成双击时第一次结束事件
                    } else {
                        // 表示长按down事件或单击down事件
                        mClickingPosX = event.getX(0);
                        mClickingPosY = event.getY(0);
                        pendingLongClickDown();
                        mIsClicking = true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured against the DOWN point saved by markTouchDown, not the previous event.
                if (isMoved(mTouchDownX, mTouchDownY, event)) { // 判断是否超过移动阈值
                    mHandler.removeMessages(LONG_PRESS);
                    Logger.verbose(TAG, "determineClickEvents() move");
                    if (!mIsMoving) {
                        // A tap that turns into a drag presses the button once, so the rest of the
                        // drag holds it down until UP.
                        if (mIsClicking) {
                            clickDown(); // 移动事件后的单击事件down
                        }
                        mIsMoving = true;
                        mIsClicking = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: // a cancelled gesture ends as a lift does
                mHandler.removeMessages(LONG_PRESS);
                Logger.verbose(TAG, "determineClickEvents() up");
                if (mLongClickListener != null && mIsLongPressed) {
                    // 表示长按up事件
                    longClickUp();
                } else {
                    if (mDoubleClickListener != null) {
                        // After a double click, the UP of its second tap is consumed here and
                        // schedules no single click.
                        if (mDoubleClickFinished) { // 双击tap事件结束后，不再单击
                            mDoubleClickFinished = false;
                        } else {
                            // Delays the click so a second DOWN within the tap timeout can turn it
                            // into a double click; mIsClicking stays true until then.
                            mHandler.sendEmptyMessageDelayed(SINGLE_CLICK, ViewConfiguration.getTapTimeout());
                        }
                    } else {
                        // A tap that neither moved nor long-pressed has not pressed the button yet.
                        if (mIsClicking) {
                            clickDown();
                            mIsClicking = false;
                        }
                        clickUp();
                    }
                }
                break;
            default:
        }
    }

    private void doubleClick() {
        Logger.info(TAG, "double click.");
        if (mDoubleClickListener != null) {
            // Moves the remote pointer to the first tap's point before sending the double click.
            moveRemotePosTo(mClickingPosX, mClickingPosY);
            mDoubleClickListener.onDoubleClick();
        }
    }

    private int getRenderViewHeight() {
        FrameLayout renderView = mSession.getRenderView();
        if (renderView == null) {
            return 0;
        }
        return renderView.getHeight();
    }

    private int getRenderViewWidth() {
        FrameLayout renderView = mSession.getRenderView();
        if (renderView == null) {
            return 0;
        }
        return renderView.getWidth();
    }

    /**
     * 长按
     */
    private void longClickDown() {
        Logger.info(TAG, "long click down.");
        if (mLongClickListener != null) {
            mLongClickListener.onClickDown();
        }
    }

    private void longClickUp() {
        Logger.info(TAG, "long click up.");
        if (mLongClickListener != null) {
            mLongClickListener.onClickUp();
        }
        mIsLongPressed = false;
    }

    private void markTouchDown(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchDownX = event.getX(0);
            mTouchDownY = event.getY(0);
        }
    }

    /**
     * 将平移坐标转换为鼠标在SDK中的坐标，进行平移
     *
     */
    private void moveDeltaToRemoteSystem(float x, float y) {
        // A zero size means no ViewPort update has arrived yet, and dividing by it would not give
        // a usable position.
        if (mViewPortWidth != 0 && mViewPortHeight != 0) {
            // move delta pos to remote system
            int remoteX = (int) (x * mMoveSensitivity * MAXVALUE / mViewPortWidth);
            int remoteY = (int) (y * mMoveSensitivity * MAXVALUE / mViewPortHeight);
            mSession.getMouse().onMouseDeltaMove(remoteX, remoteY);
        } else {
            Logger.error(TAG, String.format(Locale.ENGLISH, "Cannot calculate remote pos, viewport:[%d,%d]", mViewPortWidth, mViewPortHeight));
        }
    }

    private void moveRemotePosTo(float x, float y) {
        if (mViewPortWidth == 0 || mViewPortHeight == 0) {
            Logger.error(TAG, String.format(Locale.ENGLISH, "Cannot calculate remote pos, viewport:[%d,%d]", mViewPortWidth, mViewPortHeight));
        } else {
            // Centres the render view inside the viewport. For example, a 1920 viewport and a 1600
            // render view give an offset of 160, and x = 800 then maps to 960*8192/1920 = 4096.
            // Positions are clamped to the viewport first, so the sent value stays within 0..8192.
            int offsetX = (mViewPortWidth - getRenderViewWidth()) / 2;
            int offsetY = (mViewPortHeight - getRenderViewHeight()) / 2;
            float clampedX = Math.min(Math.max(0, x + offsetX), mViewPortWidth);
            float clampedY = Math.min(Math.max(0, y + offsetY), mViewPortHeight);

            int remoteX = (int) (clampedX * MAXVALUE / mViewPortWidth);
            int remoteY = (int) (clampedY * MAXVALUE / mViewPortHeight);
            Logger.verbose(TAG, "move to calculated (" + remoteX + "," + remoteY + ")" + ",origin:[" + x + "," + y + "]offset:[" + offsetX + "," + offsetY + "]");
            mSession.getMouse().onMouseMoveTo(remoteX, remoteY);
        }
    }

    private TouchEvent obtainTouchEvent(MotionEvent event) {
        // Only the very first event ever gets the centre as its delta. Later gestures start with a
        // delta of 0, because mLastTouch is null after each UP and this field is then 0.
        if (mInitMovementX == -1 || mInitMovementY == -1) {
            mInitMovementX = getRenderViewWidth() / 2;
            mInitMovementY = getRenderViewHeight() / 2;
        }

        TouchEvent touchEvent = new TouchEvent(
                actionType(event),
                event.getX(0),
                event.getY(0),
                mInitMovementX,
                mInitMovementY,
                System.currentTimeMillis()
        );

        mInitMovementX = 0;// 防止初始化一直拿到中心点
        mInitMovementY = 0;// 防止初始化一直拿到中心点
        // For the first event of a gesture the constructor's delta stands; every later event gets
        // the difference from the previous one.
        if (mLastTouch != null) {
            touchEvent.deltaX = touchEvent.x - mLastTouch.x;
            touchEvent.deltaY = touchEvent.y - mLastTouch.y;
        }
        mLastTouch = touchEvent;
        return touchEvent;
    }

    private void onMoveTo(float x, float y) {
        updateCursorPos(x, y);
        moveRemotePosTo(x, y);
    }

    /**
     * The flag is reset here, so it only reports a long press that belongs to the current DOWN.
     */
    private void pendingLongClickDown() {
        mIsLongPressed = false;
        mHandler.sendEmptyMessageDelayed(LONG_PRESS, ViewConfiguration.getLongPressTimeout());
        Logger.verbose(TAG, "pendingLongClickDown()");
    }

    // 处理多指事件
    private boolean processMultipleFinger(View view, MotionEvent event) {
        // Returning true skips single-finger handling for the event: either the zoom handler
        // consumed it, or it is a second pointer going down or up. Those pointer events are
        // skipped even when no zoom handler is set.
        return (mPcZoomHandler != null && mPcZoomHandler.onTouch(view, event))
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
    }

    private void processSingleFinger(MotionEvent event) {
        // The order matters: the DOWN point must be stored before determineClickEvents checks
        // movement against it, and the cursor must move before any click is sent.
        markTouchDown(event);
        processTouchEvent(event);
        determineClickEvents(event);
    }

    /**
     * 处理触摸事件
     */
    private void processTouchEvent(MotionEvent event) {
        // DOWN is treated as a move so the cursor jumps to the touch point. UP (or CANCEL) clears
        // the last touch so the next gesture does not inherit a delta across the lift.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            processMoveEvent(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mLastTouch = null;
        }
    }

    /**
     * Each early return leaves the drawn cursor unchanged. The method is called again on the next
     * viewport update or cursor image event.
     */
    private void updateCursor() {
        if (mViewPortWidth == 0) {
            Logger.info(TAG, "updateCursor() mViewPortWidth=0");
            return;
        }
        RemoteDesktopInfo remoteDesktopInfo = mSession.getRemoteDesktopInfo();
        if (remoteDesktopInfo == null) {
            Logger.info(TAG, "updateCursor() remoteDesktopInfo=null");
            return;
        }

        if (remoteDesktopInfo.mScreenHeight == 0) {
            Logger.info(TAG, "updateCursor() mRemoteHeight=0");
            return;
        }

        if (mCursorBitmap == null) {
            Logger.info(TAG, "updateCursor() mCursorBitmap=null");
            return;
        }

        TcrRenderView renderView = mSession.getRenderView();
        if (renderView == null) {
            Logger.info(TAG, "updateCursor() renderView=null");
            return;
        }

        // Scales the cursor bitmap's height by the ratio of the viewport width to the remote
        // screen height. For example, a 32-pixel-high bitmap, a remote height of 1080 and a
        // viewport width of 1920 give 32/1080*1920, which truncates to 56.
        int cursorContainerWidth = (int) ((mCursorBitmap.getHeight() * 1.0 / remoteDesktopInfo.mScreenHeight) * mViewPortWidth);

        renderView.setCursorImage(mCursorBitmap, cursorContainerWidth);
        // The cursor is drawn only if the local setting allows it and the remote side reports its
        // cursor as showing.
        renderView.setCursorVisibility(mCursorVisibility && remoteDesktopInfo.mCursorShowing);

        if (!mIsCursorShown) {
            // On the first successful update the cursor is placed at the centre of the render
            // view.
            updateCursorPos((float) (getRenderViewWidth() / 2.0), (float) (getRenderViewHeight() / 2.0));
        }
        mIsCursorShown = true;
    }

    private void updateCursorPos(float x, float y) {
        TcrRenderView renderView = mSession.getRenderView();
        if (renderView == null) {
            Logger.info(TAG, "updateCursorPos() renderView=null");
        } else {
            // Subtracts the hot spot so the cursor image's hot spot, not its top-left corner, sits
            // at the touch point.
            renderView.setCursorPos((int) (x - mHotSpotX), (int) (y - mHotSpotY));
        }
    }

    public PcZoomHandler getZoomHandler() {
        return mPcZoomHandler;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        if (!processMultipleFinger(view, event)) {
            processSingleFinger(event);
        }
        // Every event is consumed, so the view never sees the touch stream.
        return true;
    }

    /**
     * obtainTouchEvent runs before the null check, so the stored last touch stays current even
     * when nothing is sent.
     */
    public void processMoveEvent(MotionEvent event) {
        TouchEvent touchEvent = obtainTouchEvent(event);
        RemoteDesktopInfo remoteDesktopInfo = mSession.getRemoteDesktopInfo();
        if (remoteDesktopInfo == null) {
            Logger.info(TAG, "processMoveEvent(event) failed, remoteDesktopInfo=null");
            return;
        }
        if (remoteDesktopInfo.mCursorShowing) {
            if (mIsRelativeMove) {
                // In relative mode the finger's delta, scaled by sensitivity, moves the cursor
                // from where it already was. The accumulated value itself is not clamped; only the
                // value sent to the remote side is.
                mAccumulatedX += touchEvent.deltaX * mMoveSensitivity;
                mAccumulatedY += touchEvent.deltaY * mMoveSensitivity;
                onMoveTo(mAccumulatedX, mAccumulatedY);
            } else {
                mAccumulatedX = touchEvent.x;
                mAccumulatedY = touchEvent.y;
                onMoveTo(mAccumulatedX, mAccumulatedY);
            }
        } else {
            // With the remote cursor hidden, only deltas are sent and no local cursor is drawn.
            moveDeltaToRemoteSystem(touchEvent.deltaX, touchEvent.deltaY);
        }
    }

    public void release() {
        mSession.removeObserver(mSessionObserver);
        // Other methods use mSession without a null check, so no touch or cursor event may reach
        // this listener after release; only a cursor update posted before it checks.
        mSession = null;
        ViewPort.getInstance().deleteObserver(this);
    }

    public void resetTouch() {
        Logger.info(TAG, "reset Touch");
        // Zeroing the DOWN point means later MOVE events are measured from (0,0) until the next
        // DOWN.
        mTouchDownX = mTouchDownY = 0;
        // The gesture is no tap any more, so its end clicks nothing.
        mIsClicking = false;
        mHandler.removeMessages(LONG_PRESS);
        mHandler.removeMessages(SINGLE_CLICK);
    }

    public void setDoubleClickListener(OnDoubleClickListener listener) {
        mDoubleClickListener = listener;
    }

    public void setLongClickListener(OnClickListener listener) {
        mLongClickListener = listener;
    }

    public void setMouseConfig(boolean isRelativeMove, float moveSensitivity, boolean cursorVisibility) {
        this.mIsRelativeMove = isRelativeMove;
        this.mCursorVisibility = cursorVisibility;
        // A value outside [0.01, 10.0] is rejected and the previous sensitivity is kept; the
        // warning logs that kept value.
        if (moveSensitivity >= 0.01 && moveSensitivity <= 10.0f) {
            this.mMoveSensitivity = moveSensitivity;
        } else {
            Logger.warn(TAG, "setMouseConfig moveSensitivity failed,moveSensitivity needs to be in the range [0.01,10.0]. Now moveSensitivity=" + mMoveSensitivity);
        }

        if (mSession!=null){
            TcrRenderView renderView = mSession.getRenderView();
            if (renderView!=null){
                // Unlike updateCursor, this applies the setting without checking whether the
                // remote cursor is showing.
                renderView.setCursorVisibility(mCursorVisibility);
            }
        }
    }

    public void setShortClickListener(OnClickListener listener) {
        mShortClickListener = listener;
    }

    /**
     * Setting null turns off zoom handling, but second-pointer down and up events are still
     * skipped.
     */
    public void setZoomHandler(PcZoomHandler handler) {
        mPcZoomHandler = handler;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ViewPort) {
            Rect viewport = (Rect) data;
            // The viewport's right and bottom edges are taken as its width and height.
            mViewPortWidth = viewport.right;
            mViewPortHeight = viewport.bottom;
            // A size change changes the cursor's scaled width, so the cursor is redrawn at once.
            updateCursor();
        }
    }

    /**
     * Called as a down/up pair for each click or long press.
     */
    public interface OnClickListener {
        void onClickDown();

        void onClickUp();
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

    /**
     * Holds a single-finger position and its delta from the previous event. The actionType and
     * eventTime arguments are not kept.
     */
    public static final class TouchEvent {
        public float x; public float y;
        public float deltaX;
        public float deltaY;
        public TouchEvent( int actionType, float x, float y, float deltaX, float deltaY, long eventTime ) {
            this.x = x;
            this.y = y;
            // The delta starts as the constructor argument, and obtainTouchEvent overwrites it
            // when a previous touch exists.
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }
    }
}
