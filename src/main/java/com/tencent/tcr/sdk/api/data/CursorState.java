/*
 * Holds a single final flag: whether the cloud cursor is shown.
 */
package com.tencent.tcr.sdk.api.data;

/**
 * 云端鼠标光标是否显示，随{@code CURSOR_STATE_CHANGE}事件下发
 */
public class CursorState {

    public final boolean showing;

    public CursorState(boolean showing) {
        this.showing = showing;
    }
}
