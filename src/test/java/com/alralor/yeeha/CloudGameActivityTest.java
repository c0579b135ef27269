/*
 * Robolectric tests that start CloudGameActivity the way Dart does. Each test sends
 * start_cloud_game over a running MainActivity's Flutter channel and then builds the activity from
 * the intent that call started. A backend created per test records every request, so tests check
 * request paths, tokens and bodies. ShadowLog lines tagged CloudGameActivity show which SDK events
 * and errors were reached. Work from SDK threads arrives through the paused main looper, so
 * waitFor and explicit idle calls pace every check.
 */
package com.alralor.yeeha;

import static com.pelnevia.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alralor.yeeha.dialog.LowGameTimeDialog;
import com.alralor.yeeha.widget.DebugCloudGameWidget;
import com.tencent.tcr.sdk.api.view.MobileTouchListener;
import com.tencent.tcr.sdk.api.view.PcTouchListener;
import com.tencent.tcr.sdk.api.view.TcrRenderView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.CloudBackend;
import backend.M1Routes;
import backend.TcrCloudEnd;
import backend.TcrRoutes;
import io.flutter.embedding.engine.dart.DartExecutor;

/** The game screen as Dart starts it on the app's channel, with the backend stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class CloudGameActivityTest {
    /**
     * Session id sent both as the sid argument and inside the session info JSON; heartbeat and
     * close requests are matched against it.
     */
    private static final int SID = 6161;
    private static final String CHANNEL = "channel:ft_method_channel";

    private CloudBackend backend;
    private M1Routes m1;
    /**
     * Closed in tearDown after the backend is stopped.
     */
    private TcrCloudEnd cloud;
    private DartExecutor dart;
    private ActivityController<CloudGameActivity> game;

    /**
     * Each test gets a fresh backend with both route sets installed before any activity starts, so
     * its baseUrl can be passed as envAddress.
     */
    @Before
    public void setUp() throws Exception {
        backend = CloudBackend.start();
        m1 = M1Routes.install(backend);
        cloud = TcrRoutes.install(backend);
        // MainActivity is set up only for its Flutter engine; calls made through this executor
        // reach the app's channel handler, which starts the game screen.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() throws Exception {
        // Only a screen the test left alive is torn down; tests that destroyed it themselves are
        // skipped so the lifecycle is not driven twice.
        if (game != null && !game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
        backend.stop();
        cloud.close();
    }

    /**
     * No reply callback is given. Idling the main looper afterwards runs whatever the handler
     * posted before the test goes on.
     */
    private void dart(String method, Map<String, Object> arguments) {
        dart.callFromDart(CHANNEL, method, arguments, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** start_cloud_game as Dart sends it (small numbers as Integer); launches the screen it starts. */
    private CloudGameActivity start(String sessionInfo, String gameId, int playType) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("sessioninfo", sessionInfo);
        arguments.put("m1Token", "token-1");
        arguments.put("envAddress", backend.baseUrl());
        arguments.put("uid", "u1");
        arguments.put("tid", 7);
        arguments.put("gameId", gameId);
        arguments.put("sid", SID);
        arguments.put("containerId", 3);
        arguments.put("playType", playType);
        dart("start_cloud_game", arguments);
        // The handler starts the screen through the application; taking that intent keeps the
        // extras exactly as the handler set them.
        game = Robolectric.buildActivity(CloudGameActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // the manifest's orientation, which Robolectric does not apply
        game.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // setup drives create, start and resume, so the activity begins its connection here.
        return game.setup().get();
    }

    /**
     * playType 2 with a playUrl on the backend's /tcr/sdp. platformType decides the touch
     * listener, as the first two tests show: "android" gives MobileTouchListener and "pc" gives
     * PcTouchListener.
     */
    private CloudGameActivity startTcr(int sid, String platformType) {
        return start("{\"sid\":" + sid + ",\"playUrl\":\"" + backend.baseUrl() + "/tcr/sdp\",\"playType\":2,"
                + "\"appInfo\":{\"platformType\":\"" + platformType + "\"}}", "12", 2);
    }

    /**
     * playType 1 with both sid and playUrl already present, which the m1 test below shows skips
     * /session/apply.
     */
    private CloudGameActivity startM1AtOnce() {
        return start("{\"sid\":" + SID + ",\"playUrl\":\"" + backend.baseUrl() + "/m1/sdp/" + SID
                + "\",\"playType\":1}", "12", 1);
    }

    private static boolean logged(String line) {
        // Prefix match, so an event line may carry a payload after its code.
        return ShadowLog.getLogsForTag("CloudGameActivity").stream().anyMatch(l -> l.msg.startsWith(line));
    }

    /**
     * Path and token must match exactly, but the body only has to contain bodyPart; an empty
     * bodyPart matches any body.
     */
    private boolean requested(String path, String token, String bodyPart) {
        return backend.requests.stream().anyMatch(r -> r.path.equals(path) && token.equals(r.token)
                && r.body.contains(bodyPart));
    }

    /**
     * The layout's root; its child 0 holds the render view and child 1 the debug widget.
     */
    private static ViewGroup root(CloudGameActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void tcrPathConnectsTheRenderViewTouchDataChannelAndHeartbeat() {
        CloudGameActivity activity = startTcr(SID, "android");
        waitFor(10, () -> logged("event 100006"));
        // The render view is the first child of the root's first child.
        View view = ((ViewGroup) root(activity).getChildAt(0)).getChildAt(0);
        assertTrue(view instanceof TcrRenderView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertTrue(requested("/tcr/sdp", "token-1", ""));
        waitFor(10, () -> logged("data channel 10000 connected"));
        waitFor(10, () -> requested("/session/heartbeat/" + SID, "token-1", ""));
        // Drains the posting that sets the touch listener before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(view).getOnTouchListener() instanceof MobileTouchListener);
        // start() requested portrait, so landscape here shows the activity switched itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPcSessionGetsPcTouchAndAHeartbeatOfNoKnownSessionClosesTheScreen() {
        // sid 0 makes the heartbeat go to /session/heartbeat/0, a session the backend does not
        // know, and the screen then finishes.
        CloudGameActivity activity = startTcr(0, "pc");
        waitFor(10, () -> logged("event 100015"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requested("/session/heartbeat/0", "token-1", ""));
        View view = ((ViewGroup) root(activity).getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(view).getOnTouchListener() instanceof PcTouchListener);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stoppingAndStartingPausesAndResumesAndLeavingClosesTheSession() {
        startTcr(SID, "android");
        waitFor(10, () -> logged("event 100006"));
        // pause then stop must report pause_streaming, restart then resume must report
        // resume_streaming, and destroy must close the session with its sid.
        game.pause().stop();
        waitFor(10, () -> requested("/event/report", "token-1", "\"pause_streaming\""));
        game.restart().resume();
        waitFor(10, () -> requested("/event/report", "token-1", "\"resume_streaming\""));
        game.pause().stop().destroy();
        waitFor(10, () -> requested("/session/close", "token-1", "{\"sid\":" + SID + "}"));
    }

    @Test
    public void m1PathAppliesWithTheExtrasAndPollsUntilReadyThenRenders() throws Exception {
        // A null sessionInfo forces the apply path. The apply body must carry the start arguments:
        // uid, tid (read as a long), gameId as appId, and containerId.
        start(null, "12", 1);
        waitFor(10, () -> logged("event 100004"));
        JSONObject apply = new JSONObject(backend.requests.stream().filter(r -> r.path.equals("/session/apply"))
                .findFirst().get().body);
        assertEquals("u1", apply.getJSONObject("sessionSpec").getString("uid"));
        assertEquals(7, apply.getJSONObject("sessionSpec").getLong("tid"));
        assertEquals(12, apply.getJSONObject("appSpec").getInt("appId"));
        assertEquals(3, apply.getJSONObject("containerSpec").getInt("containerId"));
        assertTrue(requested("/session/apply", "token-1", ""));
        // The number of queries equals READY_AFTER, so polling stops at the first ready answer and
        // no earlier.
        assertEquals(M1Routes.READY_AFTER, backend.requests.stream().filter(r -> r.path.equals("/session/query")).count());
        assertTrue(logged("event 100003"));
    }

    @Test
    public void m1SessionThatNeverGetsReadyEndsInError100104() {
        // An empty sessionInfo with gameId -1 never becomes ready. The wait is 30 s because error
        // 100104 comes only after polling gives up, and event 100004 must never appear.
        CloudGameActivity activity = start("", "-1", 1);
        waitFor(30, () -> logged("error 100104"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(logged("event 100004"));
    }

    @Test
    public void m1WithPlayUrlAndSidRendersAtOnceAndLeavingClosesTheSession() {
        startM1AtOnce();
        // m1.answers is keyed by long, hence the cast of SID.
        waitFor(10, () -> m1.answers.containsKey((long) SID));
        assertTrue(logged("event 100004"));
        // startsWith also excludes any sub-path of apply.
        assertFalse(backend.requests.stream().anyMatch(r -> r.path.startsWith("/session/apply")));
        game.pause().stop().destroy();
        waitFor(10, () -> requested("/session/close", "token-1", "{\"sid\":" + SID + "}"));
    }

    @Test
    public void lowTimeAlertShowsTheDialogThatClosesLatersAndConfirms() {
        startM1AtOnce();
        // Each pass opens a new dialog and dismisses it with a different button; all three buttons
        // must close it.
        for (String button : new String[]{"img_close_dialog", "img_later", "img_confirm"}) {
            dart("show_low_time_alert", null);
            LowGameTimeDialog dialog = (LowGameTimeDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // the window holds both buttons, and the message as wide as the two
            int windowWidth = dialog.getWindow().getDecorView().getWidth();
            // Each part's left edge and right edge must fall inside the window's width, and the
            // message must be at least as wide as both buttons together.
            String[] parts = {"img_later", "img_confirm", "text_content"};
            int[] widths = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                View v = dialog.findViewById(
                        dialog.getContext().getResources().getIdentifier(parts[i], "id", "com.alralor.yeeha"));
                int[] at = new int[2];
                v.getLocationInWindow(at);
                assertTrue(parts[i] + " at " + at[0], at[0] >= 0 && at[0] + v.getWidth() <= windowWidth);
                widths[i] = v.getWidth();
            }
            assertTrue(widths[2] >= widths[0] + widths[1]);
            int id = dialog.getContext().getResources().getIdentifier(button, "id", "com.alralor.yeeha");
            dialog.findViewById(id).performClick();
            assertFalse(button, dialog.isShowing());
        }
        // Written by the confirm button, the last one in the loop.
        assertTrue(logged("low game time confirmed"));
        game.pause().stop().destroy();
        dart("show_low_time_alert", null);
        // Still three after the screen is destroyed: a late alert shows no fourth dialog.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refreshCountdownEndsInANewTokenForTheNextBackendCall() {
        List<String> asked = new ArrayList<>();
        // Replaces Dart's side of the channel so refresh_token calls are recorded and answered
        // with token-2.
        dart.setDartHandler(CHANNEL, (call, result) -> {
            asked.add(call.method);
            result.success("token-2");
        });
        startM1AtOnce();
        waitFor(10, () -> m1.answers.containsKey((long) SID));
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("countdownTime", 3);
        dart("start_refresh_token_count_down", arguments);
        // With a 3-second countdown, nothing is asked at 2900 ms; the extra 100 ms reaches 3000 ms
        // and exactly one refresh_token call is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(asked.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[refresh_token]", asked.toString());
        game.pause().stop().destroy();
        // The close after the refresh must carry the new token, not token-1.
        waitFor(10, () -> requested("/session/close", "token-2", "{\"sid\":" + SID + "}"));
    }

    @Test
    public void debugOverlayShowsTheLastStatsAndLogsEventsAndErrors() throws Exception {
        CloudGameActivity activity = startTcr(SID, "android");
        DebugCloudGameWidget widget = (DebugCloudGameWidget) root(activity).getChildAt(1);
        ViewGroup rows = widget.findViewById(R.id.recycle);
        List<String> lines = new ArrayList<>();
        // Re-reads every row each round until a stats line appears; lines keeps the last snapshot
        // for the checks below.
        waitFor(10, () -> {
            lines.clear();
            for (int i = 0; i < rows.getChildCount(); i++) {
                lines.add(((TextView) rows.getChildAt(i)).getText().toString());
            }
            return lines.stream().anyMatch(l -> l.startsWith("event 100008 "));
        });
        assertTrue(lines.contains("event 100006 "));
        // The last stats row wins, matching the overlay, which shows the most recent stats.
        String stats = lines.stream().filter(l -> l.startsWith("event 100008 ")).reduce((a, b) -> b).get();
        JSONObject last = new JSONObject(stats.substring("event 100008 ".length()));
        assertEquals("fps:" + last.getInt("fps"), text(widget, R.id.txt_fps));
        assertEquals("rtt:" + last.getInt("rtt"), text(widget, R.id.txt_rtt));
        // Bitrate is shown in Kbps, truncated: 2500000 / 1000 gives "bitrate:2500 Kbps".
        assertEquals("bitrate:" + (int) (last.getDouble("bitrate") / 1000) + " Kbps", text(widget, R.id.txt_bitrate));
        assertEquals("packet-lost:" + last.getInt("packetLost"), text(widget, R.id.txt_packet_lost));
        assertEquals("uid:u1 tid:7 gameId:12 sid:" + SID + " playType:2", text(widget, R.id.txt_user_info));

        View panel = widget.findViewById(R.id.lin_log);
        // The log panel starts hidden, and show then hide toggles it between VISIBLE and
        // INVISIBLE.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        widget.findViewById(R.id.txt_show_log).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        widget.findViewById(R.id.txt_hide_log).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // onError is called off the main thread, as the SDK does; the row only appears after the
        // main looper runs what was posted.
        Thread sdk = new Thread(() -> activity.onError(100109, "sdp refused"));
        sdk.start();
        sdk.join();
        shadowOf(Looper.getMainLooper()).idle();
        boolean shown = false;
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown |= ((TextView) rows.getChildAt(i)).getText().toString().equals("error 100109 sdp refused");
        }
        assertTrue(shown);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
