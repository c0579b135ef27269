/*
 * A SurfaceView that registers itself as its own holder's callback, caches the Surface when it is
 * created, logs each surface event and forwards it to one optional SurfaceCallback. The cached
 * Surface is cleared only when the view is detached from the window, not on surfaceDestroyed.
 */
package com.pelnevia.playerlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceCallback callback;
    private Surface surface;

    /**
     * xml初始化方式要执行的方法
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCallback(context);
    }

    public void initCallback(Context context) {
        // Done from the constructor so no holder event is missed; events that arrive before a
        // SurfaceCallback is set are only logged.
        getHolder().addCallback(this);//// 为SurfaceView的holder添加回调函数
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        surface = null;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnSurfaceCallback(SurfaceCallback surfaceCallback) {
        // Replaces any earlier receiver; one set after surfaceCreated has already fired won't see
        // that creation.
        callback = surfaceCallback;
    }

    @Override  // 表面被创建
    public void surfaceCreated(SurfaceHolder holder) {

        Logger.logDebug("surfaceCreated");
        // Cached before the receiver is notified, so getSurface already returns it inside
        // onSurfaceCreated.
        surface = holder.getSurface();

        if (null != callback) {
            callback.onSurfaceCreated(holder);
        }
    }

    @Override // 视频宽高改变, 横竖屏切换就走这里
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.logDebug("surfaceChanged: format = " + format + ";width = " + width + ";height = " + height);
        if (null != callback) {
            callback.onSurfaceChanged(holder, format, width, height);
        }
    }

    @Override  // 表面被销毁
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.logDebug("surfaceDestroyed");
        if (null != callback) {
            callback.onSurfaceDestroyed(holder);
        }
    }

}
