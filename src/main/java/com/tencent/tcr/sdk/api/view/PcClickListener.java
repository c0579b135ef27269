/*
 * Turns a click on the view into a left mouse button press and release on the cloud PC, fetching
 * the session's mouse anew on every call.
 */
package com.tencent.tcr.sdk.api.view;

import com.tencent.tcr.sdk.api.Mouse;
import com.tencent.tcr.sdk.api.TcrSession;

/**
 * 点击时向云端发送鼠标左键的按下和抬起
 */
public class PcClickListener implements PcTouchListener.OnClickListener {

    private final TcrSession mSession;

    public PcClickListener(TcrSession session) {
        mSession = session;
    }

    @Override
    public void onClickDown() {
        Mouse mouse = mSession.getMouse();
        // A null mouse drops the event without any error.
        if (mouse != null) {
            mouse.onMouseKey(Mouse.KeyType.LEFT, true);
        }
    }

    @Override
    public void onClickUp() {
        Mouse mouse = mSession.getMouse();
        if (mouse != null) {
            mouse.onMouseKey(Mouse.KeyType.LEFT, false);
        }
    }
}
