/*
 * Builds an on-screen gamepad inside a FrameLayout: a joystick view and one round button per entry
 * of GamepadConstants.buttonIds. Each view goes through add, which records it so release can
 * remove exactly those views again. attach calls release first, so calling it again replaces the
 * previous set instead of stacking a second one. The manager is the listener of every view it
 * creates; presses, releases and thumb moves are only logged, and thumb press and reset do
 * nothing.
 */
package com.pelnevia.gamepadlib.manager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.pelnevia.baselib.ViewHost;
import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.gamepadlib.GamepadConstants;
import com.pelnevia.gamepadlib.R;
import com.pelnevia.gamepadlib.handle.view.XYCircleView;
import com.pelnevia.gamepadlib.handle.view.XYTouchView;

import java.util.ArrayList;
import java.util.List;

import listener.CircleTouchListener;
import listener.PadListener;

/**
 * Joystick at the player's left and the round buttons of GamepadConstants.buttonIds at its right,
 * two rows of five; a button's tag is its index there and its text the id's name.
 */
public class XYGamePadManager implements ViewHost, CircleTouchListener, PadListener {

    public FrameLayout parent;
    public final List<View> views = new ArrayList<>();

    public XYGamePadManager() {
    }

    @Override
    public void attach(Context ctx, FrameLayout parent) {
        // On the first call views is empty, so release never touches parent while it is still
        // null.
        release();
        this.parent = parent;
        XYTouchView pad = new XYTouchView(ctx, null);
        pad.setId(R.id.touchview_id);
        pad.padBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pad_joystick_pad);
        pad.thumbBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pad_joystick_thumb);
        // Both sizes come from the pad bitmap's width, and add uses that one size for width and
        // height, so the view is square.
        pad.padWidth = pad.padDiameter = pad.padBitmap.getWidth();
        pad.thumbWidth = pad.thumbBitmap.getWidth();
        pad.thumbHeight = pad.thumbBitmap.getHeight();
        // Half the diameter: a 200 px pad puts its centre at 100,100.
        pad.centerX = pad.centerY = pad.padDiameter >> 1;
        // The thumb's top-left when it rests at the pad's centre.
        pad.thumbX = pad.targetX = pad.centerX - (pad.thumbWidth >> 1);
        // With a 200 px pad and a 60 px thumb, the thumb rests at 70,70, so its centre meets the
        // pad's.
        pad.thumbY = pad.targetY = pad.centerY - (pad.thumbHeight >> 1);
        pad.setListener(this);
        add(pad, pad.padDiameter, Gravity.START, 0, 0);

        for (int i = 0; i < GamepadConstants.buttonIds.length; i++) {
            XYCircleView button = new XYCircleView(ctx, null);
            button.setId(GamepadConstants.buttonIds[i]);
            button.setTagType(i);
            // Drops the first four characters of the id's resource entry name and upper-cases the
            // rest; an entry name shorter than four characters makes substring throw.
            button.setText(ctx.getResources().getResourceEntryName(button.getId()).substring(4).toUpperCase());
            button.setCircleColor(Color.LTGRAY);
            button.setOnCircleTouchListener(this);
            // Index i goes to column i % 5 from the end edge and row i / 5 downward: i = 7 gives
            // an end margin of 2 sizes and a top margin of 1 size.
            add(button, button.defaultSize, Gravity.END, (i % 5) * button.defaultSize, (i / 5) * button.defaultSize);
        }
    }

    private void add(View view, int size, int gravity, int endMargin, int topMargin) {
        // With CENTER_VERTICAL, topMargin shifts the view down from the vertically centred spot
        // rather than from the top edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity | Gravity.CENTER_VERTICAL);
        params.setMarginEnd(endMargin);
        params.topMargin = topMargin;
        parent.addView(view, params);
        views.add(view);
    }

    @Override
    public void release() {
        // Removes only the views this manager added itself, leaving the parent's other children in
        // place.
        for (View view : views) {
            parent.removeView(view);
        }
        views.clear();
    }

    @Override
    public void onCirclePressed(int tagType, String text) {
        LogUtils.debug("XYGamePadManager pressed " + tagType + " " + text);
    }

    @Override
    public void onCircleReleased(int tagType, String text) {
        LogUtils.debug("XYGamePadManager released " + tagType + " " + text);
    }

    @Override
    public void onThumbPressed() {
    }

    @Override
    public void onThumbMoved(double mx, double my) {
        LogUtils.debug("XYGamePadManager thumb " + mx + " " + my);
    }

    @Override
    public void onThumbReleased() {
        LogUtils.debug("XYGamePadManager thumb released");
    }

    @Override
    public void onThumbReset() {
    }
}
