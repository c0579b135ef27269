/*
 * Translates Android key events and generic motion events from gamepads, joysticks, hardware
 * keyboards and mice into calls on the Gamepad, Keyboard and Mouse objects of a TcrSession. Key
 * events go through handleKeyEvent, which looks their codes up in the static tables. Motion events
 * go through handleGenericMotionEvent, which turns hat, stick and trigger axes into gamepad calls
 * or passes mouse events on to handleMouseInputEvent. Each handler keeps the last axis values and
 * the last pressed mouse button state, so it sends only changes and can work out which button was
 * released. A false result means the event was not taken and is left to the caller.
 */
package com.tencent.tcr.sdk.api.view;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.Gamepad;
import com.tencent.tcr.sdk.api.Keyboard;
import com.tencent.tcr.sdk.api.Mouse;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.hide.AppContextHolder;

import java.util.HashMap;

/**
 * Holds per-session input state in its instance fields, while the three lookup tables are static
 * and shared by every instance. Nothing here synchronizes, so all calls are expected to come from
 * the thread that delivers the input events.
 */
public class InputDeviceEventHandler {
    // MotionEvent button state -> mouse key
    public static final HashMap<Integer, Mouse.KeyType> mouseKeyMap = new HashMap<>();
    // Android key code -> Windows virtual-key code
    public static final HashMap<Integer, Integer> keyboardKeyMap = new HashMap<>();
    // Android gamepad key code -> XInput button mask
    public static final HashMap<Integer, Integer> gamepadKeyMap = new HashMap<>();

    static {
        // Keys are single-button states, so a lookup with the full button state matches only when
        // exactly one of these buttons is down.
        mouseKeyMap.put(MotionEvent.BUTTON_PRIMARY, Mouse.KeyType.LEFT);
        mouseKeyMap.put(MotionEvent.BUTTON_SECONDARY, Mouse.KeyType.RIGHT);
        mouseKeyMap.put(MotionEvent.BUTTON_TERTIARY, Mouse.KeyType.MIDDLE);
        mouseKeyMap.put(MotionEvent.BUTTON_FORWARD, Mouse.KeyType.FORWARD);
        mouseKeyMap.put(MotionEvent.BUTTON_BACK, Mouse.KeyType.BACKWARD);

        // These values are passed unchanged as the first argument of Gamepad.onGamepadKey. Gamepad
        // buttons with no entry here are not forwarded at all.
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_START, 16);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, 32);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_A, 4096);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_B, 8192);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_X, 16384);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_Y, 32768);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_L1, 256);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_R1, 512);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, 64);
        gamepadKeyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, 128);

        // Each value is passed unchanged to Keyboard.onKeyboard. A key code missing from this
        // table makes handleKeyEvent return false, even on a QWERTY keyboard.
        keyboardKeyMap.put(KeyEvent.KEYCODE_0, 48);
        keyboardKeyMap.put(KeyEvent.KEYCODE_1, 49);
        keyboardKeyMap.put(KeyEvent.KEYCODE_2, 50);
        keyboardKeyMap.put(KeyEvent.KEYCODE_3, 51);
        keyboardKeyMap.put(KeyEvent.KEYCODE_4, 52);
        keyboardKeyMap.put(KeyEvent.KEYCODE_5, 53);
        keyboardKeyMap.put(KeyEvent.KEYCODE_6, 54);
        keyboardKeyMap.put(KeyEvent.KEYCODE_7, 55);
        keyboardKeyMap.put(KeyEvent.KEYCODE_8, 56);
        keyboardKeyMap.put(KeyEvent.KEYCODE_9, 57);
        keyboardKeyMap.put(KeyEvent.KEYCODE_A, 65);
        keyboardKeyMap.put(KeyEvent.KEYCODE_B, 66);
        keyboardKeyMap.put(KeyEvent.KEYCODE_C, 67);
        keyboardKeyMap.put(KeyEvent.KEYCODE_D, 68);
        keyboardKeyMap.put(KeyEvent.KEYCODE_E, 69);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F, 70);
        keyboardKeyMap.put(KeyEvent.KEYCODE_G, 71);
        keyboardKeyMap.put(KeyEvent.KEYCODE_H, 72);
        keyboardKeyMap.put(KeyEvent.KEYCODE_I, 73);
        keyboardKeyMap.put(KeyEvent.KEYCODE_J, 74);
        keyboardKeyMap.put(KeyEvent.KEYCODE_K, 75);
        keyboardKeyMap.put(KeyEvent.KEYCODE_L, 76);
        keyboardKeyMap.put(KeyEvent.KEYCODE_M, 77);
        keyboardKeyMap.put(KeyEvent.KEYCODE_N, 78);
        keyboardKeyMap.put(KeyEvent.KEYCODE_O, 79);
        keyboardKeyMap.put(KeyEvent.KEYCODE_P, 80);
        keyboardKeyMap.put(KeyEvent.KEYCODE_Q, 81);
        keyboardKeyMap.put(KeyEvent.KEYCODE_R, 82);
        keyboardKeyMap.put(KeyEvent.KEYCODE_S, 83);
        keyboardKeyMap.put(KeyEvent.KEYCODE_T, 84);
        keyboardKeyMap.put(KeyEvent.KEYCODE_U, 85);
        keyboardKeyMap.put(KeyEvent.KEYCODE_V, 86);
        keyboardKeyMap.put(KeyEvent.KEYCODE_W, 87);
        keyboardKeyMap.put(KeyEvent.KEYCODE_X, 88);
        keyboardKeyMap.put(KeyEvent.KEYCODE_Y, 89);
        keyboardKeyMap.put(KeyEvent.KEYCODE_Z, 90);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F1, 112);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F2, 113);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F3, 114);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F4, 115);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F5, 116);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F6, 117);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F7, 118);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F8, 119);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F9, 120);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F10, 121);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F11, 122);
        keyboardKeyMap.put(KeyEvent.KEYCODE_F12, 123);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_0, 96);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_1, 97);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_2, 98);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_3, 99);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_4, 100);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_5, 101);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_6, 102);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_7, 103);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_8, 104);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_9, 105);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, 111);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 106);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 109);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_ADD, 107);
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_DOT, 110);
        // Numpad Enter and the main Enter key share the value 13, so the receiver cannot tell them
        // apart.
        keyboardKeyMap.put(KeyEvent.KEYCODE_NUMPAD_ENTER, 13);

        keyboardKeyMap.put(KeyEvent.KEYCODE_NUM_LOCK, 144);
        keyboardKeyMap.put(KeyEvent.KEYCODE_INSERT, 45);
        keyboardKeyMap.put(KeyEvent.KEYCODE_DEL, 8);
        keyboardKeyMap.put(KeyEvent.KEYCODE_FORWARD_DEL, 46);

        keyboardKeyMap.put(KeyEvent.KEYCODE_TAB, 9);
        keyboardKeyMap.put(KeyEvent.KEYCODE_CAPS_LOCK, 20);
        // Both shift keys map to 16. The switch in handleKeyEvent passes which side was pressed.
        keyboardKeyMap.put(KeyEvent.KEYCODE_SHIFT_LEFT, 16);
        keyboardKeyMap.put(KeyEvent.KEYCODE_SHIFT_RIGHT, 16);
        keyboardKeyMap.put(KeyEvent.KEYCODE_ENTER, 13);
        keyboardKeyMap.put(KeyEvent.KEYCODE_PAGE_UP, 33);
        keyboardKeyMap.put(KeyEvent.KEYCODE_PAGE_DOWN, 34);
        keyboardKeyMap.put(KeyEvent.KEYCODE_MOVE_END, 35);
        keyboardKeyMap.put(KeyEvent.KEYCODE_MOVE_HOME, 36);
        keyboardKeyMap.put(KeyEvent.KEYCODE_ESCAPE, 27);
        keyboardKeyMap.put(KeyEvent.KEYCODE_SPACE, 32);
        keyboardKeyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 37);
        keyboardKeyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 39);
        keyboardKeyMap.put(KeyEvent.KEYCODE_DPAD_UP, 38);
        keyboardKeyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 40);
        // Left and right Alt share one value, and so do the two Ctrl keys. The side is told apart
        // only by the third argument in handleKeyEvent's switch.
        keyboardKeyMap.put(KeyEvent.KEYCODE_ALT_LEFT, 18);
        keyboardKeyMap.put(KeyEvent.KEYCODE_ALT_RIGHT, 18);
        keyboardKeyMap.put(KeyEvent.KEYCODE_CTRL_LEFT, 17);
        keyboardKeyMap.put(KeyEvent.KEYCODE_CTRL_RIGHT, 17);

        keyboardKeyMap.put(KeyEvent.KEYCODE_APOSTROPHE, 222);
        keyboardKeyMap.put(KeyEvent.KEYCODE_EQUALS, 187);
        keyboardKeyMap.put(KeyEvent.KEYCODE_MINUS, 189);
        keyboardKeyMap.put(KeyEvent.KEYCODE_COMMA, 188);
        keyboardKeyMap.put(KeyEvent.KEYCODE_PERIOD, 190);
        keyboardKeyMap.put(KeyEvent.KEYCODE_SEMICOLON, 186);
        keyboardKeyMap.put(KeyEvent.KEYCODE_SLASH, 191);
        keyboardKeyMap.put(KeyEvent.KEYCODE_GRAVE, 192);
        keyboardKeyMap.put(KeyEvent.KEYCODE_LEFT_BRACKET, 219);
        keyboardKeyMap.put(KeyEvent.KEYCODE_RIGHT_BRACKET, 221);
        keyboardKeyMap.put(KeyEvent.KEYCODE_BACKSLASH, 220);

    }

    /**
     * Never reassigned. It may be null, in which case handleKeyEvent and handleGenericMotionEvent
     * log an error and return false.
     */
    public final TcrSession session;
    /**
     * Assigned from outside the class. While it is null, mouse move events are not handled.
     */
    public PcTouchListener pcTouchListener;
    /**
     * The last* fields start at 0, the centered value. The first event with a nonzero axis is
     * therefore sent, but a stick or trigger still at rest on the first event is not.
     */
    public float lastLeftStickX = 0;
    public float lastLeftStickY = 0;
    public float lastRightStickX = 0;
    public float lastRightStickY = 0;
    public float lastLeftTrigger = 0;
    public float lastRightTrigger = 0;
    /**
     * The hat values are compared against the next event's values in computeDirection, which
     * derives press and release from them.
     */
    public float lastHatX = 0;
    public float lastHatY = 0;
    /**
     * Holds the button state of the last handled press. It is read when a release arrives and is
     * not cleared after that release.
     */
    public int mouseButtonState;

    public InputDeviceEventHandler(TcrSession session) {
        this.session = session;
    }

    /**
     * The arguments are the previous axis value and the new one. A result of 3 means no change.
     * Otherwise the side of the previous value, or of the new one when the previous was centered,
     * picks 1 (negative side) or 2 (positive side), and isPress is true only when the previous
     * value was centered. Examples: 0 to 1 gives (2, true), 1 to 0 gives (2, false), and 0 to -1
     * gives (1, true). A jump straight from 1 to -1 releases the side that was pressed: (2, false).
     */
    public final Pair<Integer, Boolean> computeDirection(float previous, float current) {
        int direction = 3;
        boolean isPress = false;
        if (previous != current) {
            // With previous 0.5 and current 1 the result is (2, false). That is reported as a
            // release even though the axis only moved further out, because isPress needs a
            // centered previous value.
            direction = ((previous == 0 ? current : previous) > 0) ? 2 : 1;
            isPress = previous == 0;
        }
        return new Pair<>(direction, isPress);
    }

    // 处理键盘事件, 返回true表示处理了该事件, 返回false表示没有处理该事件(可能会交给系统默认的处理逻辑处理)
    // Handle keyboard events, return true means the event has been handled, return false means the event has not been handled (may be handled by system default logic)

    public boolean handleKeyEvent(KeyEvent keyEvent) {

        // 忽略来自鼠标的返回键事件
        // Ignore back key events coming from a mouse
        if ((keyEvent.getSource() == InputDevice.SOURCE_MOUSE
                || keyEvent.getSource() == InputDevice.SOURCE_MOUSE_RELATIVE)
                && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // This applies only when the source equals one of the two mouse sources exactly.
            // Returning false leaves the back key to the default handling.
            return false;
        }

        if (session == null) {
            LogUtils.error("InputDeviceEventHandler", "handleKeyEvent() session=null");
            return false;
        }

        // A gamepad button with no table entry is only logged here and falls through to the final
        // return false.
        if (KeyEvent.isGamepadButton(keyEvent.getKeyCode())) {
            Integer gamePadKeyCode = gamepadKeyMap.get(keyEvent.getKeyCode());
            if (gamePadKeyCode == null) {
                LogUtils.warn("InputDeviceEventHandler", "sendGamePadKey() gamePadKeyCode=null,keycode=" + keyEvent.getKeyCode());
            } else {
                Gamepad gamepad = session.getGamepad();
                if (gamepad == null) {
                    LogUtils.warn("InputDeviceEventHandler", "sendGamePadKey() gamePad=null");
                    return false;
                }
                // A key repeat also has ACTION_DOWN, so holding a button sends repeated presses.
                // Any other action counts as a release.
                gamepad.onGamepadKey(gamePadKeyCode, keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                return true;
            }
        } else if (AppContextHolder.context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY) {
            Integer keyboardKeyCode = keyboardKeyMap.get(keyEvent.getKeyCode());
            if (keyboardKeyCode == null) {
                LogUtils.warn("InputDeviceEventHandler", "sendKeyboardKey() keyboardKeyCode=null,keycode=" + keyEvent.getKeyCode());
                return false;
            }
            Keyboard keyboard = session.getKeyboard();
            if (keyboard == null) {
                LogUtils.warn("InputDeviceEventHandler", "sendKeyboardKey() keyboard=null");
                return false;
            }
            // Modifier keys use the three-argument overload, where true means the left key and
            // false the right key. Every other mapped key uses the two-argument form.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                    keyboard.onKeyboard(keyboardKeyCode, keyEvent.getAction() == KeyEvent.ACTION_DOWN, true);
                    break;
                case KeyEvent.KEYCODE_ALT_RIGHT:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    keyboard.onKeyboard(keyboardKeyCode, keyEvent.getAction() == KeyEvent.ACTION_DOWN, false);
                    break;
                default:
                    keyboard.onKeyboard(keyboardKeyCode, keyEvent.getAction() == KeyEvent.ACTION_DOWN);
                    break;
            }
            return true;
        } else {
            LogUtils.warn("InputDeviceEventHandler", "dispatchKeyEvent()->" + keyEvent + "\n" + keyEvent.getRepeatCount());
        }
        return false;
    }

    /**
     * Returns false when the event has no device, which is the case when the device is no longer
     * known to the system.
     */
    public boolean handleGenericMotionEvent(MotionEvent motionEvent) {
        if (motionEvent.getDevice() == null) {
            return false;
        }

        if (session == null) {
            LogUtils.error("InputDeviceEventHandler", "handleGenericMotionEvent() mSession=null");
            return false;
        }
        // Gamepad or joystick
        if ((motionEvent.getDevice().getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (motionEvent.getDevice().getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            Gamepad gamepad = session.getGamepad();
            if (gamepad == null) {
                LogUtils.warn("InputDeviceEventHandler", "handleGamePadInputEvent() gamePad=null");
                return false;
            }
            // The hat axes are turned into button presses: X negative sends 4, X positive sends 8,
            // Y negative sends 1 and Y positive sends 2. For example, X going from 0 to -1 gives
            // (1, true), so button 4 is pressed. Going back to 0 gives (1, false), which releases
            // button 4.
            float nAxisHatX = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
            float nAxisHatY = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);
            Pair<Integer, Boolean> directionResultX = computeDirection(lastHatX, nAxisHatX);
            if (directionResultX.first == 1) {
                gamepad.onGamepadKey(4, directionResultX.second);
            } else if (directionResultX.first == 2) {
                gamepad.onGamepadKey(8, directionResultX.second);
            }

            // This must be stored only after computeDirection has read the old value. Otherwise
            // previous and current are equal and the result is always 3.
            lastHatX = nAxisHatX;

            Pair<Integer, Boolean> directionResultY = computeDirection(lastHatY, nAxisHatY);
            if (directionResultY.first == 1) {
                gamepad.onGamepadKey(1, directionResultY.second);
            } else if (directionResultY.first == 2) {
                gamepad.onGamepadKey(2, directionResultY.second);
            }

            lastHatY = nAxisHatY;


            // Both left stick axes are sent together when either one changes.
            float dx = motionEvent.getAxisValue(MotionEvent.AXIS_X);
            float dy = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
            if (lastLeftStickX != dx || lastLeftStickY != dy) {
                // Scales the range -1..1 to ±32767 and truncates toward zero, with Y inverted. For
                // example, dy = 0.5 gives y = (int)(-16383.5) = -16383.
                int x = (int) (32767f * dx);
                int y = (int) (32767f * dy * -1);
                gamepad.onGamepadStick(Gamepad.KeyType.LS, x, y);
                lastLeftStickX = dx;
                lastLeftStickY = dy;
            }

            // The right stick is read from AXIS_Z and AXIS_RZ and scaled and inverted the same way
            // as the left stick.
            float rx = motionEvent.getAxisValue(MotionEvent.AXIS_Z);
            float ry = motionEvent.getAxisValue(MotionEvent.AXIS_RZ);
            if (lastRightStickX != rx || lastRightStickY != ry) {
                int x = (int) (32767f * rx);
                int y = (int) (32767f * ry * -1);
                gamepad.onGamepadStick(Gamepad.KeyType.RS, x, y);
                lastRightStickX = rx;
                lastRightStickY = ry;
            }

            // The triggers are read from AXIS_BRAKE and AXIS_GAS and scaled from 0..1 to 0..255 by
            // truncation. For example, 0.5 gives 127.
            float lt = motionEvent.getAxisValue(MotionEvent.AXIS_BRAKE);
            float rt = motionEvent.getAxisValue(MotionEvent.AXIS_GAS);
            if (lastLeftTrigger != lt) {
                gamepad.onGamepadTrigger(Gamepad.KeyType.LT, (int) (255 * lt), true);
                lastLeftTrigger = lt;
            }

            if (lastRightTrigger != rt) {
                gamepad.onGamepadTrigger(Gamepad.KeyType.RT, (int) (255 * rt), true);
                lastRightTrigger = rt;
            }
        } else if ((motionEvent.getDevice().getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            return handleMouseInputEvent(motionEvent);
        } else {
            LogUtils.warn("InputDeviceEventHandler", "handleGenericMotionEvent() failed，event is not from mouse or gamepad");
            return false;
        }

        // Any event on the gamepad path returns true, even when no axis changed and nothing was
        // sent.
        return true;
    }

    /**
     * Called from handleGenericMotionEvent after its session check. It dispatches on the action:
     * moves go to pcTouchListener, while scroll and button events go to the session's Mouse.
     */
    public boolean handleMouseInputEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // 鼠标移动
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE: {
                if (pcTouchListener == null) {
                    LogUtils.error("InputDeviceEventHandler", "handleGenericMotionEvent() mouse move failed,mPcTouchListener=null");
                    return false;
                }
                // Move events go to the listener unchanged, and it turns the coordinates into
                // mouse motion.
                pcTouchListener.processMoveEvent(ev);
                return true;
            }
            // 鼠标滚轮
            case MotionEvent.ACTION_SCROLL: {
                Mouse mouse = session.getMouse();
                if (mouse == null) {
                    LogUtils.warn("InputDeviceEventHandler", "handleMouseInputEvent() mouse=null");
                    return false;
                }
                // The vertical scroll value is negated before it is sent. For example, an
                // AXIS_VSCROLL of 1.0 is sent as -1.0.
                float dy = ev.getAxisValue(MotionEvent.AXIS_VSCROLL) * -1.0f;
                mouse.onMouseScroll(dy);
                return true;
            }
            // 鼠标按钮
            case MotionEvent.ACTION_BUTTON_PRESS: {
                Mouse mouse = session.getMouse();
                if (mouse == null) {
                    LogUtils.warn("InputDeviceEventHandler", "mouseClickDown() mouse=null");
                    return false;
                }
                // The whole button state is looked up. With BUTTON_PRIMARY (1) already held,
                // pressing BUTTON_SECONDARY (2) gives state 3, which has no entry, so that second
                // press is not forwarded.
                Mouse.KeyType keyType = mouseKeyMap.get(ev.getButtonState());
                if (keyType == null) {
                    LogUtils.warn("InputDeviceEventHandler", "do not handle mouse click down for button state:" + ev.getButtonState());
                    return false;
                }
                LogUtils.debug("InputDeviceEventHandler", "mouse click down:" + ev.getButtonState());
                mouse.onMouseKey(keyType, true);
                // Saved only after a successful lookup, so an unmatched press leaves the earlier
                // state in place for the next release.
                mouseButtonState = ev.getButtonState();
                return true;
            }
            case MotionEvent.ACTION_BUTTON_RELEASE: {
                Mouse mouse = session.getMouse();
                if (mouse == null) {
                    LogUtils.warn("InputDeviceEventHandler", "mouseClickUp() mouse=null");
                    return false;
                }
                // The released button is the one saved at the last handled press that the release
                // event's state no longer holds. A release while it is still held matches nothing.
                Mouse.KeyType keyType = mouseKeyMap.get(mouseButtonState & ~ev.getButtonState());
                // For example, with a saved state of 2 and a release state of 0, 2 & ~0 is 2,
                // which maps to RIGHT. If the saved state is still held in the event, the result
                // is 0, which has no entry.
                if (keyType == null) {
                    LogUtils.warn("InputDeviceEventHandler", "do not handle mouse click up for state:" + mouseButtonState);
                    return false;
                }
                LogUtils.debug("InputDeviceEventHandler", "mouse click down:" + mouseButtonState);
                mouse.onMouseKey(keyType, false);
                return true;
            }
            // Hover enter and exit, like any other unlisted action, are reported as unhandled.
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_EXIT:
            default:
                return false;
        }
    }
}
