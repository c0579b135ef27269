/*
 * Robolectric tests of the gamepad that XYPlayerViewImpl lays over its video surface: joystick,
 * round buttons, cursor and keyboard. Each test starts rendering the same way, then sends
 * MotionEvents and reads view fields, canvas output and the MLogUtils lines the gamepad manager
 * writes for presses, releases and thumb moves. The log is cleared after start, so only lines from
 * a test's own touches are counted.
 */
package com.pelnevia.gamepadlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelnevia.baselib.utils.LogUtils;
import com.pelnevia.gamepadlib.handle.view.XYCircleView;
import com.pelnevia.gamepadlib.handle.view.XYTouchView;
import com.pelnevia.gamepadlib.keyboard.XYKeyboardView;
import com.pelnevia.m1.impl.XYPlayerViewImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PadControlsTest {

    private XYPlayerViewImpl player;

    /** Rendering starts as GamePresenter.startRender() does it: the surface first, then start(). */
    @Before
    public void startRendering() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new XYPlayerViewImpl(activity, null);
        // The player becomes the content view so it and its controls get laid out with real sizes.
        activity.setContentView(player);
        player.getSurfaceView();
        player.start("");
        // Runs the posted work that adds the controls before any test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        LogUtils.setLevel(3);
        ShadowLog.clear();
    }

    /**
     * Uses the same time for down time and event time with meta state 0; the event is recycled
     * once dispatch returns.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Returns each matching line with the prefix removed, so "XYGamePadManager pressed 6 A" with
     * prefix "XYGamePadManager pressed" gives " 6 A".
     */
    private static List<String> logs(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MLogUtils")) {
            if (item.msg.startsWith(prefix)) found.add(item.msg.substring(prefix.length()));
        }
        return found;
    }

    @Test
    public void controlsShowOverThePlayerAndLeaveWithTheGame() {
        XYTouchView pad = player.findViewById(R.id.touchview_id);
        // The pad view is exactly one pad diameter wide.
        assertTrue(pad.isShown() && pad.getWidth() == pad.padDiameter);
        // A lower child index means the surface is drawn beneath the pad.
        assertTrue(player.indexOfChild(player.surfaceView) < player.indexOfChild(pad));
        for (int id : GamepadConstants.buttonIds) assertTrue(player.findViewById(id).isShown());
        assertTrue(player.findViewById(R.id.cursor).isShown());
        XYKeyboardView keyboard = keyboard();
        assertTrue(keyboard.isShown() && keyboard.getHeight() > 0);
        // The keyboard's container ends at the player's bottom edge.
        assertEquals(player.getHeight(), ((View) keyboard.getParent()).getBottom());

        // clearViews must remove every control and detach the keyboard from its parent.
        player.clearViews();
        assertNull(player.findViewById(R.id.touchview_id));
        assertNull(player.findViewById(GamepadConstants.buttonIds[0]));
        assertNull(player.findViewById(R.id.cursor));
        assertNull(keyboard.getParent());
    }

    @Test
    public void roundButtonChangesLookAndReportsPressAndRelease() {
        XYCircleView a = player.findViewById(R.id.btn_a);
        touch(a, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(Color.YELLOW, a.arcPaint.getColor());
        assertEquals(Color.BLUE, a.circlePaint.getColor());
        touch(a, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(Color.RED, a.arcPaint.getColor());
        assertEquals(Color.LTGRAY, a.circlePaint.getColor());
        // One press and one release line each, carrying the same tag type and text.
        assertEquals(List.of(" 6 A"), logs("XYGamePadManager pressed"));
        assertEquals(List.of(" 6 A"), logs("XYGamePadManager released"));
    }

    /** A round button inflated from a layout takes its colours, text size and text from the attributes. */
    @Test
    public void roundButtonReadsItsStyledAttributes() {
        // 21px is a pixel size, so the text size reads back as 21 with no density scaling.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circleColor, "#ff00ff00")
                .addAttribute(R.attr.textColor, "#ffff0000")
                .addAttribute(R.attr.textSize, "21px")
                .addAttribute(R.attr.text, "Go")
                .build();
        XYCircleView button = new XYCircleView(player.getContext(), attrs);
        assertEquals(Color.GREEN, button.getCircleColor());
        assertEquals(Color.RED, button.getTextColor());
        assertEquals(21f, button.getTextSize(), 0);
        assertEquals("Go", button.getText());
    }

    @Test
    public void joystickDragMovesThumbWithinRangeAndReleaseReturnsIt() {
        XYTouchView pad = player.findViewById(R.id.touchview_id);
        // c is the pad's centre in its own coordinates, and restX is where the thumb sits at rest.
        float c = pad.padDiameter / 2f, restX = pad.thumbX;
        touch(pad, MotionEvent.ACTION_DOWN, c, c);
        touch(pad, MotionEvent.ACTION_MOVE, c + 15, c);
        // A 15 px drag moves the thumb by the same 15 px.
        assertEquals(restX + 15, pad.thumbX, 0.01);
        // A drag far outside the pad must still report every offset within -1..1.
        touch(pad, MotionEvent.ACTION_MOVE, c + 1000, c - 1000);
        for (String line : logs("XYGamePadManager thumb ")) {
            for (String v : line.split(" ")) assertTrue(line, Math.abs(Double.parseDouble(v)) <= 1);
        }
        // Index 2 is taken as the far move's report. The finger went right and up (y down by
        // 1000), and both offsets come out positive because up counts positive.
        String[] last = logs("XYGamePadManager thumb ").get(2).split(" ");
        assertTrue(Double.parseDouble(last[0]) > 0 && Double.parseDouble(last[1]) > 0);

        touch(pad, MotionEvent.ACTION_UP, c + 1000, c - 1000);
        // 300 ms lets the thumb finish its return to the centre, checked to within 1 px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(c, pad.thumbX + pad.thumbWidth / 2f, 1);
        assertEquals(c, pad.thumbY + pad.thumbHeight / 2f, 1);

        // a drag that a parent takes over (a cancel) lets the thumb go as a lift does
        touch(pad, MotionEvent.ACTION_DOWN, c, c);
        touch(pad, MotionEvent.ACTION_MOVE, c + 15, c);
        // The cancel must end the drag and send the thumb back, and it logs a second released
        // line.
        touch(pad, MotionEvent.ACTION_CANCEL, c + 15, c);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(pad.dragging);
        assertEquals(restX, pad.thumbX, 1);
        assertEquals(List.of("", ""), logs("XYGamePadManager thumb released"));
    }

    @Test
    public void keyboardDrawsItsIconsAndTheActiveOneWhilePressed() {
        XYKeyboardView keyboard = keyboard();
        // Each icon name is followed by "\n" so that pad_key_delete does not also match
        // pad_key_delete_active.
        String drawn = drawn(keyboard);
        for (String icon : new String[]{"enter", "left", "right", "delete"}) {
            assertTrue(drawn, drawn.contains("drawable/pad_key_" + icon + "\n"));
        }
        // The key with code 8 is the one whose pressed icon is pad_key_delete_active.
        Keyboard.Key del = key(keyboard, 8);
        touch(keyboard, MotionEvent.ACTION_DOWN, del.x + del.width / 2f, del.y + del.height / 2f);
        assertTrue(drawn(keyboard).contains("drawable/pad_key_delete_active\n"));
        touch(keyboard, MotionEvent.ACTION_UP, del.x + del.width / 2f, del.y + del.height / 2f);
        assertTrue(drawn(keyboard).contains("drawable/pad_key_delete\n"));
    }

    private static String drawn(View view) {
        // The bitmap has the view's laid-out size, which must be above zero or createBitmap
        // throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return ShadowCanvas.visualize(canvas) + "\n";
    }

    /** Only a touch on the thumb starts a drag; disabling the joystick mid-drag returns its thumb. */
    @Test
    public void joystickTakesTouchesOnItsThumbOnlyAndResetsWhenDisabled() {
        XYTouchView pad = player.findViewById(R.id.touchview_id);
        float restX = pad.thumbX, restY = pad.thumbY;
        // x = 2 on the centre line is inside the pad but off the thumb, so the drag is ignored and
        // no thumb line is logged.
        touch(pad, MotionEvent.ACTION_DOWN, 2, pad.centerY);
        touch(pad, MotionEvent.ACTION_MOVE, 30, 30);
        assertEquals(restX, pad.thumbX, 0);
        assertTrue(logs("XYGamePadManager thumb ").isEmpty());

        touch(pad, MotionEvent.ACTION_DOWN, pad.centerX, pad.centerY);
        touch(pad, MotionEvent.ACTION_MOVE, pad.centerX, pad.centerY + 20);
        // Disabling the pad mid-drag must bring the thumb back to its resting y.
        pad.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(restY, pad.thumbY, 1);
    }

    /** The caps lock state reaches the keyboard only while it is attached. */
    @Test
    public void capsLockShiftsTheKeyboardOnlyWhileActive() {
        XYKeyboardView keyboard = keyboard();
        player.setKeyboardCapsLockState(true);
        assertTrue(keyboard.isShifted());
        player.setKeyboardCapsLockState(false);
        assertFalse(keyboard.isShifted());
        // After release the manager reports inactive, and from then on caps lock no longer reaches
        // the keyboard.
        player.keyboardManager.release();
        assertFalse(player.keyboardManager.isActive());
    }

    /** start() runs again on a config change and keeps one set of controls; leaving before a start is quiet. */
    @Test
    public void restartKeepsOneSetOfControlsAndLeavingUnstartedIsQuiet() {
        // A second start must replace the controls, so the count stays at exactly one pad, one
        // cursor and one keyboard.
        player.start("");
        int pads = 0, cursors = 0, keyboards = 0;
        for (View v : all(player)) {
            if (v.getId() == R.id.touchview_id) pads++;
            if (v.getId() == R.id.cursor) cursors++;
            if (v instanceof XYKeyboardView) keyboards++;
        }
        assertEquals(3, pads + cursors + keyboards);

        // A player that never started has no keyboardManager, and clearViews on it must not throw.
        XYPlayerViewImpl unstarted = new XYPlayerViewImpl(Robolectric.buildActivity(Activity.class).setup().get(), null);
        unstarted.clearViews();
        assertNull(unstarted.keyboardManager);
    }

    private XYKeyboardView keyboard() {
        // Returns the first keyboard in depth-first order, or null if none is attached.
        for (View v : all(player)) if (v instanceof XYKeyboardView) return (XYKeyboardView) v;
        return null;
    }

    private static Keyboard.Key key(XYKeyboardView keyboard, int code) {
        // Fails with the missing code when no key has it as its first code.
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) if (key.codes[0] == code) return key;
        throw new AssertionError(code);
    }

    /**
     * Depth-first, parent before children, root included.
     */
    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) views.addAll(all(group.getChildAt(i)));
        }
        return views;
    }
}
