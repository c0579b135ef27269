package com.pelnevia.playerlib;

import android.view.SurfaceHolder;

public abstract class PlayerEventListener {

    /**
     * 视频宽高改变, 横竖屏切换
     *  @param holder SurfaceHolder
     * @param format format
     * @param width width
     */
    public abstract void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    /**
     * Called with the local answer SDP, and only after the engine accepted the remote offer.
     */
    public abstract void onAnswerSdp(String sdp);
}
