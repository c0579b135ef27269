/*
 * Runnable that applies a new video size to a ViewPort and recomputes its rectangle.
 */
package com.tencent.tcr.sdk.hide;

import com.tencent.component.utils.LogUtils;

import java.util.Locale;

public class ViewPortSizeTask implements Runnable {
    public final ViewPort target;
    public final int width;
    public final int height;

    public ViewPortSizeTask(ViewPort target, int width, int height) {
        this.target = target;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // An unchanged size returns early, so observers are not notified again for the same size.
        if (width == target.videoWidth && height == target.videoHeight) {
            return;
        }

        target.videoWidth = width;
        target.videoHeight = height;
        LogUtils.i("ViewPort", String.format(Locale.ENGLISH, "setVideoSize[%d,%d]", width, height));
        target.updateViewPort();
    }
}
