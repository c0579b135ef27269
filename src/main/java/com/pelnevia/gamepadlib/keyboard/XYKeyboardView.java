/*
 * A KeyboardView that, after the default drawing, paints its own icons over the keys whose first
 * code matches one of a few special values. The constructor loads the drawables from the KeyIcons
 * resource ids. onDraw picks out the matching keys, drawSpecialKey chooses a drawable per code,
 * and drawIcon stretches it over the key's rectangle. deleteActive switches the delete key between
 * its two icons at the next redraw.
 */
package com.pelnevia.gamepadlib.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.pelnevia.gamepadlib.KeyIcons;

import java.util.List;

public class XYKeyboardView extends KeyboardView {
    public Drawable deleteIcon,
            deleteActiveIcon,
            enterIcon,
            leftIcon,
            rightIcon;

    public boolean deleteActive;

    public XYKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadIcons(context);
    }

    public final void loadIcons(Context context) {
        // The null checks make repeated calls load only the icons that are still missing.
        if (deleteIcon == null) deleteIcon = ContextCompat.getDrawable(context, KeyIcons.deleteIcon);
        if (deleteActiveIcon == null)
            deleteActiveIcon = ContextCompat.getDrawable(context, KeyIcons.deleteActiveIcon);

        if (enterIcon == null) enterIcon = ContextCompat.getDrawable(context, KeyIcons.enterIcon);

        if (leftIcon == null) leftIcon = ContextCompat.getDrawable(context, KeyIcons.leftIcon);
        if (rightIcon == null) rightIcon = ContextCompat.getDrawable(context, KeyIcons.rightIcon);

    }

    public final void drawSpecialKey(Canvas canvas, Keyboard.Key key) {
        Drawable icon;
        // Only codes[0] decides. Four codes map to the enter, left, right and delete icons, and
        // every other code returns without drawing.
        if (key.codes[0] == 9003) {
            icon = enterIcon;

        } else if (key.codes[0] == 37) {
            icon = leftIcon;

        } else if (key.codes[0] == 39) {
            icon = rightIcon;

        } else if (key.codes[0] == 8) {
            icon = deleteActive ? deleteActiveIcon : deleteIcon;

        } else if (key.codes[0] == 9006) {
            return;

        } else if (key.codes[0] == 20) {
            return;

        } else {
            return;
        }


        drawIcon(canvas, key, icon);
    }

    public final void drawIcon(Canvas canvas, Keyboard.Key key, Drawable icon) {
        if (icon == null) {
            return;
        }

        // The icon is stretched to the full key rectangle. key.icon holds it only for this draw
        // call and is cleared afterwards.
        key.icon = icon;
        icon.setBounds(
                key.x,
                key.y,
                key.x + key.width,
                key.y + key.height
        );
        key.icon.draw(canvas);
        key.icon = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any exception, such as the one raised when no keyboard has been set yet, is printed and
        // only the icon overlay is skipped for this frame.
        try {
            List<Keyboard.Key> keys = getKeyboard().getKeys();
            for (Keyboard.Key key : keys) {
                if (key.codes[0] == 9003 ||
                        key.codes[0] == 37 ||
                        key.codes[0] == 39 ||
                        key.codes[0] == 8 ||
                        key.codes[0] == 9006 ||
                        key.codes[0] == 20 ||
                        key.codes[0] == 9004) {

                    drawSpecialKey(canvas, key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
    }

}
