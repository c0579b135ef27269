/*
 * Final fields holding the cloud desktop's cursor visibility and the rectangle given by left, top,
 * width and height; the constructor's plain parameter names map onto the m-prefixed fields.
 */
package com.tencent.tcr.sdk.api.data;

/**
 * 云端桌面信息，随{@code REMOTE_DESKTOP_INFO}事件下发
 */
public class RemoteDesktopInfo {

    public final boolean mCursorShowing;
    public final int mLeft;
    public final int mTop;
    public final int mScreenWidth;
    public final int mScreenHeight;

    public RemoteDesktopInfo(boolean cursorShowing, int left, int top, int width, int height) {
        mCursorShowing = cursorShowing;
        mLeft = left;
        mTop = top;
        mScreenWidth = width;
        mScreenHeight = height;
    }
}
