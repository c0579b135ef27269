/*
 * An abstract FrameLayout that hosts a video render view built by the subclass and an optional
 * cursor overlay, and routes input to an InputDeviceEventHandler made from the session. While
 * input handling is enabled, key, generic motion and captured pointer events go to that handler
 * instead of normal dispatch. Captured mouse moves are first turned from relative steps into
 * absolute positions seeded from the cursor. The touch listener is kept so handleMotion can replay
 * events in unzoomed coordinates, and a PcTouchListener is also passed to the input handler.
 * Layout changes push the view size into the shared ViewPort.
 */
package com.tencent.tcr.sdk.api.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.hide.ViewPort;

import java.util.Locale;
import java.util.Map;

public abstract class TcrRenderView extends FrameLayout {

    private static final String TAG = "TcrRenderView";

    /**
     * When true, the dispatch overrides return the handler's result and skip normal child
     * dispatch.
     */
    private boolean mEnableInputDeviceEventHandler = true;
    /**
     * Cleared by the first captured pointer event that finds a cursor, so the accumulated position
     * is seeded from the cursor only once per view.
     */
    private boolean isMouseInputFirst = true;
    /**
     * Absolute pointer position built up from relative captured moves.
     */
    private float mCursorCoordinateX = 0.0f;
    private float mCursorCoordinateY = 0.0f;
    @NonNull
    private final InputDeviceEventHandler mInputDeviceEventHandler;
    public final View mRenderView;
    public final TcrRenderViewType mTcrRenderViewType;
    /**
     * 首帧渲染的观察者.
     */
    public Observer mObserver;
    //显示鼠标的View
    private View mCursor;

    /**
     * Kept alongside the listener given to super so handleMotion can call it directly.
     */
    private OnTouchListener mOnTouchListener;


    public enum TcrRenderViewType {
        SURFACE,
        TEXTURE
    }

    public enum InputDeviceType {
        MOUSE,
        KEYBOARD,
        GAMEPAD
    }

    public enum ScaleType {
        /**
         * 以最合适的方式，在视图全部显示图像并居中。
         */
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_CROP,
        SCALE_ASPECT_FILL
    }

    public enum VideoRotation {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

        @Override
        @NonNull
        public String toString() {
            // Gives the angle in degrees, so ROTATION_90 prints 90.
            return Integer.toString(this.value);
        }

        private final int value;

        VideoRotation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    public TcrRenderView(@NonNull Context context, TcrRenderViewType tcrRenderViewType, @NonNull TcrSession session) {
        super(context);

        mTcrRenderViewType = tcrRenderViewType;
        // createRenderView runs inside this constructor, before any subclass field initializers,
        // so it can rely only on its argument and on state set up by superclasses.
        mRenderView = createRenderView(tcrRenderViewType);
        mRenderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The render view is made non-focusable and this layout focusable, so focus lands on this
        // layout rather than on the render view.
        mRenderView.setFocusable(false);
        addView(mRenderView);

        setFocusable(true);
        mInputDeviceEventHandler = new InputDeviceEventHandler(session);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (mEnableInputDeviceEventHandler) {
            return mInputDeviceEventHandler.handleGenericMotionEvent(event);
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mEnableInputDeviceEventHandler) {
            return mInputDeviceEventHandler.handleKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 渲染视图的渲染实现.
     *
     * @param type 渲染视图类型
     * @return 渲染视图.
     */
    public abstract View createRenderView(TcrRenderViewType type);

    /**
     * 获取当前设备类型对应的键盘映射表， 用于键盘与手柄自定义适配
     *
     * @param type 输入设备类型
     * @return 默认的、用户自定义配置的键盘映射表
     */

    public Map getKeyCodeMapping(InputDeviceType type) {
        // Returns the handler's map fields themselves. A null type makes the switch throw
        // NullPointerException before default is reached.
        switch (type) {
            case KEYBOARD:
                return InputDeviceEventHandler.keyboardKeyMap;
            case MOUSE:
                return InputDeviceEventHandler.mouseKeyMap;
            case GAMEPAD:
                return InputDeviceEventHandler.gamepadKeyMap;
            default:
                throw new RuntimeException("getKeyCodeMapping() error inputDeviceType");
        }
    }

    public void handleMotion(MotionEvent event) {
        if (mOnTouchListener == null) {
            return;
        }

        // A copy is transformed so the caller's event keeps its coordinates. The inverse of this
        // view's matrix undoes its scale, pivot and translation: with scale 2 about pivot (0, 0),
        // x 200 maps back to 100. The copy is recycled once the listener returns.
        MotionEvent newEvent = MotionEvent.obtain(event);
        Matrix matrix = new Matrix();
        getMatrix().invert(matrix);
        newEvent.transform(matrix);
        mOnTouchListener.onTouch(this, newEvent);
        newEvent.recycle();
    }

    @Override
    public boolean onCapturedPointerEvent(MotionEvent event) {
        // Seeding happens even while the input handler is disabled.
        if (mCursor != null && isMouseInputFirst) {
            mCursorCoordinateX = mCursor.getX();
            mCursorCoordinateY = mCursor.getY();
            isMouseInputFirst = false;
        }
        if (mEnableInputDeviceEventHandler) {
            // Example: with the cursor seeded at (100, 50), a move of (3, -2) gives (103, 48).
            // Nothing here clamps the sum to the view.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // 点捕获时，需要自行计算由相对坐标转换为绝对坐标
                mCursorCoordinateX += event.getX(0);
                mCursorCoordinateY += event.getY(0);
                // This changes the event object passed in.
                event.setLocation(mCursorCoordinateX, mCursorCoordinateY);
            }
            // Non-move actions are passed on unchanged.
            return mInputDeviceEventHandler.handleMouseInputEvent(event);
        }
        return super.onCapturedPointerEvent(event);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shared ViewPort singleton is updated only when the size really differs, so repeated
        // layouts don't call updateViewPort.
        if (changed) {
            LogUtils.verbose(TAG, "onLayout");
            ViewPort viewPort = ViewPort.getInstance();
            int width = getWidth();
            int height = getHeight();
            if (viewPort.viewWidth != width || viewPort.viewHeight != height) {
                viewPort.viewWidth = width;
                viewPort.viewHeight = height;
                LogUtils.debug("ViewPort", String.format(Locale.ENGLISH, "setViewSize[%d,%d]", width, height));
                viewPort.updateViewPort();
            }
        }
    }

    public abstract void release();

    public void setCursorImage(Bitmap cursorBitmap, int cursorSize) {
        // The first call creates a square cursor view of cursorSize and adds it after the render
        // view, so it draws on top; later calls only resize it.
        if (mCursor == null) {
            LogUtils.debug(TAG, "add Cursor to GameView[" + cursorSize + "]");
            // 添加 cursorView 到当前 view
            mCursor = new View(getContext());
            mCursor.setLayoutParams(new FrameLayout.LayoutParams(cursorSize, cursorSize));
            this.addView(mCursor);
        } else {
            // 根据新尺寸 调整交互区域也同步调整
            LayoutParams layoutParams = (LayoutParams) mCursor.getLayoutParams();
            layoutParams.width = cursorSize;
            layoutParams.height = cursorSize;
            mCursor.setLayoutParams(layoutParams);
        }
        // The image is replaced on every call.
        mCursor.setBackgroundDrawable(new BitmapDrawable(cursorBitmap));
    }

    public void setCursorPos(int x, int y) {
        // The cursor's top-left margins are clamped to the view bounds. Example: with width 1920,
        // x -5 gives 0 and x 2000 gives 1920. Before layout the size is 0, so every position
        // becomes 0.
        int scaledX = Math.min(Math.max(0, x), getWidth());
        int scaledY = Math.min(Math.max(0, y), getHeight());

        // Before setCursorImage there is no cursor, so the call does nothing.
        if (mCursor != null) {
            ((LayoutParams) mCursor.getLayoutParams()).leftMargin = scaledX;
            ((LayoutParams) mCursor.getLayoutParams()).topMargin = scaledY;
            mCursor.setLayoutParams(mCursor.getLayoutParams());
        }
    }

    public void setCursorVisibility(boolean isVisible) {
        if (mCursor != null) {
            // GONE takes the cursor out of layout, not just out of drawing.
            mCursor.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置是否显示渲染视图中视频的中心点/裁剪框.
     *
     * @param displayDebugView 是否显示渲染视图中视频的中心点/裁剪框.
     */
    public abstract void setDisplayDebugView(boolean displayDebugView);

    public void setEnableInputDeviceHandle(boolean enableInputDeviceEventHandler) {
        mEnableInputDeviceEventHandler = enableInputDeviceEventHandler;
    }

    /**
     * 设置是否开启超分辨率.
     *
     * @param enable 是否开启超分辨率.
     */
    public abstract void setEnableSuperResolution(boolean enable);

    public void setObserver(Observer observer) {
        this.mObserver = observer;
    }

    /**
     * 游戏画面触控事件设置
     *
     * @param l 注册触控事件监听器
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // A listener that is not a PcTouchListener leaves any earlier PcTouchListener in the input
        // handler, and null stops handleMotion.
        super.setOnTouchListener(l);
        mOnTouchListener = l;
        if (l instanceof PcTouchListener) {
            mInputDeviceEventHandler.pcTouchListener = (PcTouchListener) l;
        }
    }

    /**
     * 设置渲染视图中视频的旋转方向.
     *
     * @param videoRotation 视频的旋转方向.
     */
    public abstract void setVideoRotation(VideoRotation videoRotation);

    /**
     * 设置渲染视图中视频的缩放模式.
     *
     * @param scaleType 视频的缩放模式.
     */
    public abstract void setVideoScaleType(@NonNull ScaleType scaleType);

    /**
     * 渲染视图首帧渲染的监听器
     */
    public interface Observer {
        /**
         * 渲染视图渲染第一帧.
         */
        void onFirstFrameRendered();
    }


}
