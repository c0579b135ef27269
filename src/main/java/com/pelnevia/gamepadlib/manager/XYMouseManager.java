package com.pelnevia.gamepadlib.manager;

import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnevia.baselib.Frame;
import com.pelnevia.baselib.Renderer;
import com.pelnevia.gamepadlib.R;

/**
 * Mouse cursor placed at the centre of its bounds in the player.
 */
public class XYMouseManager implements Renderer {

    public FrameLayout parent;
    public ImageView cursor;

    public XYMouseManager() {
    }

    @Override
    public void setBounds(Frame frame) {
        // Nothing on this path moves the cursor, so the listener has nothing to hear.
    }

    @Override
    public void setScale(float scale) {
        // The cursor keeps its image's size.
    }

    @Override
    public void layout(FrameLayout parent, Rect bounds) {
        destroy();
        this.parent = parent;
        cursor = new ImageView(parent.getContext());
        cursor.setId(R.id.cursor);
        cursor.setImageResource(R.drawable.pad_mouse_cursor);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = bounds.centerX();
        params.topMargin = bounds.centerY();
        parent.addView(cursor, params);
    }

    @Override
    public void destroy() {
        if (cursor != null) {
            parent.removeView(cursor);
        }
        cursor = null;
    }
}
