/*
 * Drawable resource ids for the keyboard's delete, enter and arrow keys; the fields are static and
 * not final, so they can be reassigned at runtime.
 */
package com.pelnevia.gamepadlib;

/**
 * Drawables XYKeyboardView draws over its special keys.
 */
public final class KeyIcons {
    public static int deleteIcon = R.drawable.pad_key_delete;
    public static int deleteActiveIcon = R.drawable.pad_key_delete_active;
    public static int enterIcon = R.drawable.pad_key_enter;
    public static int leftIcon = R.drawable.pad_key_left;
    public static int rightIcon = R.drawable.pad_key_right;
}
