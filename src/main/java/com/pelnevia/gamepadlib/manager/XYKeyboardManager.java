/*
 * Puts one keyboard view, built from the pad_keyboard XML layout, into a LinearLayout and acts as
 * its key listener. attach releases any earlier view first. release clears both the view and the
 * bound state, so isActive reports whether attach has run since the last release. bind must come
 * after attach, because the release inside attach clears state. Key presses are logged, and the
 * text and swipe callbacks do nothing.
 */
package com.pelnevia.gamepadlib.manager;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.widget.LinearLayout;

import com.pelnevia.baselib.ControlPanel;
import com.pelnevia.baselib.ViewState;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.gamepadlib.R;
import com.pelnevia.gamepadlib.keyboard.XYKeyboardView;

/**
 * On-screen keyboard in the player's bottom container. setEnabled is the caps lock state (shown as
 * upper-case letters), and backspace shows its active icon while pressed.
 */
public class XYKeyboardManager implements ControlPanel, KeyboardView.OnKeyboardActionListener {

    public LinearLayout parent;
    public XYKeyboardView keyboardView;
    public ViewState state;

    public XYKeyboardManager() {
    }

    @Override
    public void attach(Context ctx, LinearLayout parent) {
        // start() runs again when the session's config changes: one keyboard at a time.
        release();
        this.parent = parent;
        keyboardView = new XYKeyboardView(ctx, null);
        keyboardView.setKeyboard(new Keyboard(ctx, R.xml.pad_keyboard));
        keyboardView.setOnKeyboardActionListener(this);
        parent.addView(keyboardView);
    }

    @Override
    public void bind(ViewState state) {
        this.state = state;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Needs attach first, since keyboardView is null before it and after release.
        keyboardView.setShifted(enabled);
    }

    @Override
    public boolean isActive() {
        return keyboardView != null;
    }

    @Override
    public void release() {
        // Guarded by keyboardView, which is only set after parent, so a first call with a null
        // parent removes nothing.
        if (keyboardView != null) {
            parent.removeView(keyboardView);
        }
        keyboardView = null;
        state = null;
    }

    @Override
    public void onPress(int primaryCode) {
        // Pressing any other key clears the flag; invalidate redraws so the icon changes at once.
        keyboardView.deleteActive = primaryCode == 8;
        keyboardView.invalidate();
    }

    @Override
    public void onRelease(int primaryCode) {
        // Cleared on the release of any key, not only the one that set it.
        keyboardView.deleteActive = false;
        keyboardView.invalidate();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        LogUtils.debug("XYKeyboardManager key " + primaryCode);
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
