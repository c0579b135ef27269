/*
 * Holds the latest video and view sizes, with scale type and rotation, in one shared Observable,
 * and computes the rectangle that the video occupies inside the view. Each input change calls
 * updateViewPort, which notifies the observers with the new Rect; ViewPortSizeTask feeds in video
 * size changes. When a size is below 1 or a setting is null, nothing is computed or sent.
 */
package com.tencent.tcr.sdk.hide;

import android.graphics.Rect;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.view.TcrRenderView;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * 可视范围
 */
public class ViewPort extends Observable {

    public int videoWidth;
    public int videoHeight;
    public int viewWidth;
    public int viewHeight;
    /**
     * Last computed rectangle; it keeps its previous value when updateViewPort returns early.
     */
    public Rect viewPort;
    public static final int DEFAULT_VALUE = 0;
    public TcrRenderView.ScaleType scaleType = TcrRenderView.ScaleType.SCALE_ASPECT_FIT;
    public TcrRenderView.VideoRotation rotation = TcrRenderView.VideoRotation.ROTATION_0;

    public static class ViewPortHolder {
        public static final ViewPort instance = new ViewPort();
    }

    public static ViewPort getInstance() {
        return ViewPortHolder.instance;
    }

    /**
     * 添加观察者
     *
     * @param s 观察者
     */
    @Override
    public synchronized void addObserver(Observer s) {
        // Recomputing here notifies every registered observer, the new one included, with the
        // current rectangle if the inputs are complete.
        super.addObserver(s);
        //数据视频的变化。
        updateViewPort();
    }

    public TcrRenderView.VideoRotation getRotation() {
        return rotation;
    }

    public TcrRenderView.ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * 更新窗口设置
     */
    public final void updateViewPort() {
        if (null == this.rotation) {
            LogUtils.d("ViewPort", "updateViewPort() mVideoRotation=null");
            return;
        }

        //根据视频旋转，设置宽高。
        final int videoW = (this.rotation.getValue() / 90) % 2 == 0 ? videoWidth : videoHeight;
        final int videoH = (this.rotation.getValue() / 90) % 2 == 0 ? videoHeight : videoWidth;

        if (videoW < 1 || videoH < 1) {
            LogUtils.d("ViewPort", "updateViewPort() video size < 1 [" + videoW + "," + videoH + "]");
            return;
        }
        if (viewWidth < 1 || viewHeight < 1) {
            LogUtils.d("ViewPort", "updateViewPort() view size < 1 [" + viewWidth + "," + viewHeight + "]");
            return;
        }
        if (null == this.scaleType) {
            LogUtils.d("ViewPort", "updateViewPort() mScaleType=null");
            return;
        }

        final double videoRatio = videoW * 1d / videoH;
        final double viewRatio = viewWidth * 1d / viewHeight;
        LogUtils.i("ViewPort", String.format(Locale.ENGLISH, "scaleType:%s video[%d,%d]:%3f view[%d,%d]:%3f",
                this.scaleType, videoW, videoH, videoRatio, viewWidth, viewHeight, viewRatio));

        switch (scaleType) {
            case SCALE_ASPECT_FIT:
                // Fit example: video 1920x1080 (ratio 1.778) in a 1080x1920 view (0.5625) takes
                // the else branch, so newH = (int)(1080 / 1.778) = 607 and top = (1920 - 607) / 2
                // = 656.
                if (viewRatio > videoRatio) {
                    final int newW = (int) (videoRatio * viewHeight);
                    final int left = (viewWidth - newW) / 2;
                    viewPort = new Rect(left, 0, newW, viewHeight);
                } else {
                    final int newH = (int) (viewWidth / videoRatio);
                    final int top = (viewHeight - newH) / 2;
                    viewPort = new Rect(0, top, viewWidth, newH);
                }
                break;
            case SCALE_ASPECT_CROP:
                //和 SCALE_ASPECT_FIT反过来。
                if (viewRatio > videoRatio) {
                    final int newH = (int) (viewWidth / videoRatio);
                    final int top = (viewHeight - newH) / 2;
                    viewPort = new Rect(0, top, viewWidth, newH);
                } else {
                    final int newW = (int) (videoRatio * viewHeight);
                    final int left = (viewWidth - newW) / 2;
                    viewPort = new Rect(left, 0, newW, viewHeight);
                }
                break;
            case SCALE_ASPECT_FILL:
                // Fill ignores both ratios and uses the whole view.
                viewPort = new Rect(0, 0, viewWidth, viewHeight);
                break;
            default:
                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "unexpected ScaleType:%s", scaleType));
        }

        LogUtils.d("ViewPort", "updateViewPort() new ViewPort:" + viewPort);
        // Observable only delivers when the changed flag is set, so every completed update
        // notifies, even if the rectangle is the same.
        setChanged();
        notifyObservers(viewPort);
        clearChanged();
    }
}
