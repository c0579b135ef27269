/*
 * Holds the cloud cursor's bitmap and hotspot, all final and set once in the constructor.
 */
package com.tencent.tcr.sdk.api.data;

import android.graphics.Bitmap;

/**
 * 云端鼠标光标图片，随{@code CURSOR_IMAGE_INFO}事件下发
 */
public class CursorImageInfo {

    public final Bitmap cursorBitmap;
    /**
     * The hotspot is the pixel within the bitmap that marks the pointer position.
     */
    public final int hotSpotX;
    public final int hotSpotY;

    public CursorImageInfo(Bitmap cursorBitmap, int hotSpotX, int hotSpotY) {
        this.cursorBitmap = cursorBitmap;
        this.hotSpotX = hotSpotX;
        this.hotSpotY = hotSpotY;
    }
}
