/*
 * Holds ten view ids in a fixed order, btn_y first and btn_l2 last.
 */
package com.pelnevia.gamepadlib;

public final class GamepadConstants {
    public static final int[] buttonIds = new int[]{R.id.btn_y, R.id.btn_up, R.id.btn_down, R.id.btn_left, R.id.btn_right, R.id.btn_b, R.id.btn_a, R.id.btn_x, R.id.btn_l1, R.id.btn_l2};
}
