package com.tencent.tcr.sdk;

import static com.tencent.tcr.sdk.TcrTestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.data.CursorImageInfo;
import com.tencent.tcr.sdk.api.view.PcTouchListener;
import com.tencent.tcr.sdk.hide.ViewPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Input on the render view of a connected session reaches the cloud end in the session's wire format. */
@RunWith(RobolectricTestRunner.class)
public class TcrInputTest {
    private TcrTestSession s;

    @After
    public void tearDown() throws Exception {
        if (s != null) {
            s.close();
        }
    }

    /** An event of the pointers given as (id, x, y) triples; the acting pointer is at index 1 for POINTER_ actions. */
    private static MotionEvent event(int action, int source, int buttons, float... idXY) {
        int n = idXY.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) idXY[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
            coords[i].pressure = 1f;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, buttons, 1f, 1f, 7, 0, source, 0);
    }

    private void touch(int action, float... idXY) {
        s.view.dispatchTouchEvent(event(action, InputDevice.SOURCE_TOUCHSCREEN, 0, idXY));
    }

    private List<JsonObject> km(int count) {
        waitFor(() -> s.got("km").size() >= count);
        return s.got("km").stream().map(m -> JsonParser.parseString(m).getAsJsonObject()).collect(Collectors.toList());
    }

    private static String brief(JsonObject m) {
        StringBuilder sb = new StringBuilder(m.get("type").getAsString());
        for (String k : new String[] {"event_type", "finger_id", "x", "y", "width", "height", "key", "down"}) {
            if (m.has(k)) {
                sb.append(' ').append(m.get(k).getAsString());
            }
        }
        return sb.toString();
    }

    @Test
    public void touchOnAnAndroidSessionReachesTheCloudEndAsTouchEvents() throws Exception {
        s = new TcrTestSession("android", false);
        // the video (320x180) fits the view's width and is centred in its height
        int dy = (ViewPort.getInstance().viewPort.bottom - s.view.getHeight()) / 2;
        touch(MotionEvent.ACTION_DOWN, 0, 40, 100 - dy);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 40, 100 - dy, 2, 200, 50 - dy);
        touch(MotionEvent.ACTION_MOVE, 0, 45, 110 - dy, 2, 210, 60 - dy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 45, 110 - dy, 2, 210, 60 - dy);
        touch(MotionEvent.ACTION_UP, 0, 45, 110 - dy);
        // a gesture a parent takes over ends in a cancel, which lifts its finger too
        touch(MotionEvent.ACTION_DOWN, 0, 40, 100 - dy);
        touch(MotionEvent.ACTION_CANCEL, 0, 50, 100 - dy);
        assertEquals(Arrays.asList("event_touch 0 0 40.0 100.0 320 180", "event_touch 0 2 200.0 50.0 320 180",
                        "event_touch 1 0 45.0 110.0 320 180", "event_touch 1 2 210.0 60.0 320 180",
                        "event_touch 2 2 210.0 60.0 320 180", "event_touch 2 0 45.0 110.0 320 180",
                        "event_touch 0 0 40.0 100.0 320 180", "event_touch 2 0 50.0 100.0 320 180"),
                km(8).stream().map(TcrInputTest::brief).collect(Collectors.toList()));
    }

    @Test
    public void touchOnATcrJSessionGoesOutBinaryInTwoBytesACoordinate() throws Exception {
        s = new TcrTestSession("android", true);
        float w = s.view.getWidth();
        float h = s.view.getHeight();
        touch(MotionEvent.ACTION_DOWN, 0, w / 2, h / 2);
        touch(MotionEvent.ACTION_UP, 0, w, h);
        waitFor(() -> s.got("cg_publisher").size() == 2);
        // down (0x50) of one pointer at the centre (0x8000 little-endian), id 0, pressure 255; up (0x51) at
        // the far corner, the last value two bytes hold
        assertTrue(s.got("cg_publisher").get(0).startsWith("50010080008000ff"));
        assertTrue(s.got("cg_publisher").get(1).startsWith("5101ffffffff00ff"));
        assertTrue(s.got("km").isEmpty());
    }

    @Test
    public void aCancelledTouchOnATcrJSessionIsLiftedAndTheNextGestureMovesOneFinger() throws Exception {
        s = new TcrTestSession("android", true);
        touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(MotionEvent.ACTION_CANCEL, 0, 10, 10);
        touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 0, 20, 20);
        waitFor(() -> s.got("cg_publisher").size() == 4);
        // down, the cancel's up (0x51), down again, and a move (0x52) of one pointer
        assertEquals(Arrays.asList("5001", "5101", "5001", "5201"),
                s.got("cg_publisher").stream().map(m -> m.substring(0, 4)).collect(Collectors.toList()));
    }

    @Test
    public void aTcrJSessionThatReconnectsSendsItsInputOnItsPublisherChannelAgain() throws Exception {
        s = new TcrTestSession("android", true);
        // the transport drops: the session reconnects on a new connection at its server
        s.cloud.dropConnections();
        // CONNECTED comes back after RECONNECTING (the first connect may have told CONNECTED twice: the connection
        // and its channels each complete it, from two threads)
        waitFor(() -> s.events.contains("event 100005")
                && s.events.lastIndexOf("event 100006") > s.events.indexOf("event 100005"));
        assertEquals(1, s.count("event 100005"));
        assertTrue(s.backend.requests.stream().anyMatch(r -> r.path.equals("/webrtc/v1/pullstream")));
        touch(MotionEvent.ACTION_DOWN, 0, s.view.getWidth() / 2f, s.view.getHeight() / 2f);
        waitFor(() -> s.got("cg_publisher").size() == 1);
        assertTrue(s.got("cg_publisher").get(0).startsWith("50010080008000ff"));
    }

    @Test
    public void onAPcSessionATapClicksADragMovesTheMouseAndTwoFingersZoom() throws Exception {
        s = new TcrTestSession("pc", false);
        waitFor(() -> s.session.getRemoteDesktopInfo() != null);
        // the remote desktop spans 0..8192 over the video, which is centred in the view's height
        int top = (s.view.getHeight() - ViewPort.getInstance().viewPort.bottom) / 2;
        touch(MotionEvent.ACTION_DOWN, 0, 160, top + 90);
        touch(MotionEvent.ACTION_UP, 0, 160, top + 90);
        touch(MotionEvent.ACTION_DOWN, 0, 80, top + 45);
        touch(MotionEvent.ACTION_MOVE, 0, 160, top + 45);
        touch(MotionEvent.ACTION_MOVE, 0, 240, top + 45);
        touch(MotionEvent.ACTION_UP, 0, 240, top + 45);
        assertEquals(Arrays.asList("mousemove_v2 4096 4096", "mouseleft true", "mouseleft false",
                        "mousemove_v2 2048 2048", "mousemove_v2 4096 2048", "mouseleft true",
                        "mousemove_v2 6144 2048", "mouseleft false"),
                km(8).stream().map(TcrInputTest::brief).collect(Collectors.toList()));
        // a drag that a parent takes over (a cancel) lets the button go as a lift does
        touch(MotionEvent.ACTION_DOWN, 0, 80, top + 45);
        touch(MotionEvent.ACTION_MOVE, 0, 160, top + 45);
        touch(MotionEvent.ACTION_CANCEL, 0, 160, top + 45);
        assertEquals(Arrays.asList("mousemove_v2 2048 2048", "mousemove_v2 4096 2048", "mouseleft true", "mouseleft false"),
                km(12).subList(8, 12).stream().map(TcrInputTest::brief).collect(Collectors.toList()));

        // two fingers spreading zoom the view about their midpoint, and press no button
        touch(MotionEvent.ACTION_DOWN, 0, 110, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 110, 100, 1, 210, 100);
        touch(MotionEvent.ACTION_MOVE, 0, 40, 100, 1, 280, 100);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 40, 100, 1, 280, 100);
        touch(MotionEvent.ACTION_UP, 0, 40, 100);
        assertEquals(1 + 140f / s.view.getWidth(), s.view.getScaleX(), 1e-4);
        assertEquals(160f, s.view.getPivotX(), 1e-4);
        assertEquals(3, km(14).stream().filter(m -> m.has("down") && m.get("down").getAsBoolean()).count());

        // a two-finger drag on the zoomed view moves its pivot by as much as the fingers moved, over two moves
        touch(MotionEvent.ACTION_DOWN, 0, 110, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 110, 100, 1, 210, 100);
        touch(MotionEvent.ACTION_MOVE, 0, 120, 100, 1, 220, 100);
        touch(MotionEvent.ACTION_MOVE, 0, 130, 100, 1, 230, 100);
        assertEquals(140f, s.view.getPivotX(), 1e-4);
    }

    @Test
    public void onAPcSessionADoubleTapClicksAtTheRemotePositionOfTheTap() throws Exception {
        s = new TcrTestSession("pc", false);
        waitFor(() -> s.session.getRemoteDesktopInfo() != null);
        int[] doubleClicks = {0};
        ((PcTouchListener) shadowOf(s.view).getOnTouchListener()).setDoubleClickListener(() -> doubleClicks[0]++);
        int top = (s.view.getHeight() - ViewPort.getInstance().viewPort.bottom) / 2;
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 0, 80, top + 45);
            touch(MotionEvent.ACTION_UP, 0, 80, top + 45);
        }
        // each down moves the mouse there, and so does the double click, in the remote's 0..8192
        assertEquals(Arrays.asList("mousemove_v2 2048 2048", "mousemove_v2 2048 2048", "mousemove_v2 2048 2048"),
                km(3).stream().map(TcrInputTest::brief).collect(Collectors.toList()));
        assertEquals(1, doubleClicks[0]);
    }

    @Test
    public void aCursorImageThatCameJustBeforeThePcListenerIsReleasedIsDropped() throws Exception {
        s = new TcrTestSession("pc", false);
        waitFor(() -> s.session.getRemoteDesktopInfo() != null);
        PcTouchListener listener = (PcTouchListener) shadowOf(s.view).getOnTouchListener();
        // the cursor image comes on a data-channel thread, which posts the cursor update to the main thread
        Thread channel = new Thread(() -> s.session.notifyEvent(TcrSession.Event.CURSOR_IMAGE_INFO,
                new CursorImageInfo(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, 0)));
        channel.start();
        channel.join();
        listener.release();
        // the posted update runs after the release, and must not throw
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void keysGamepadButtonsAndMouseButtonsReachTheCloudEnd() throws Exception {
        s = new TcrTestSession("pc", false);
        s.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        s.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        s.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_ENTER));
        s.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        s.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL));
        InputDevice mouse = new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_MOUSE).build();
        // left held while the right button is pressed and released: only left's own release lets it go
        for (MotionEvent e : new MotionEvent[] {
                event(MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_PRIMARY, 0, 10, 10),
                event(MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_MOUSE,
                        MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY, 0, 10, 10),
                event(MotionEvent.ACTION_BUTTON_RELEASE, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_PRIMARY, 0, 10, 10),
                event(MotionEvent.ACTION_BUTTON_RELEASE, InputDevice.SOURCE_MOUSE, 0, 0, 10, 10)}) {
            shadowOf(e).setDevice(mouse);
            s.view.dispatchGenericMotionEvent(e);
        }
        // the gamepad's hat jumps from right to left: right is let go
        InputDevice gamepad = new InputDevice.Builder().setId(8).setSources(InputDevice.SOURCE_GAMEPAD).build();
        for (float hatX : new float[] {1, -1}) {
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
            MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {
                    new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[] {c}, 0, 0, 1f, 1f, 8, 0,
                    InputDevice.SOURCE_GAMEPAD, 0);
            shadowOf(e).setDevice(gamepad);
            s.view.dispatchGenericMotionEvent(e);
        }
        assertEquals(Arrays.asList("keyboard 65 true", "keyboard 65 false", "keyboard 13 true", "gamepadkey 4096 true",
                        "gamepadkey 64 true", "mouseleft true", "mouseleft false", "gamepadkey 8 true", "gamepadkey 8 false"),
                km(9).stream().map(TcrInputTest::brief).collect(Collectors.toList()));
    }
}
