/*
 * Runs the M1 playback path under Robolectric against a local CloudBackend with M1Routes
 * installed. setUp builds a resumed activity whose content view is a FrameLayout, and startGame
 * passes PlaySdk a SessionConfig whose session info points playUrl at that backend. Results are
 * read from three places: the state events a RecordingStateListener collects, the answers and
 * requests the backend records, and the engine's log file, whose "input #" lines carry upstream
 * packets in hex. Other tests drive PlayerManager, XYSurfaceView, SessionImpl, SessionRequester,
 * PlayerRtcEngine and FrameBufferPool directly. tearDown stops the game on the PlaySdk singleton
 * before stopping the backend.
 */
package com.pelnevia.playerlib;

import static com.pelnevia.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.pelnevia.RecordingStateListener;
import com.pelnevia.m1.config.ConfigObserver;
import com.pelnevia.m1.config.SessionConfig;
import com.pelnevia.m1.config.SessionListener;
import com.pelnevia.m1.config.TouchListener;
import com.pelnevia.m1.config.TouchPoint;
import com.pelnevia.m1.data.CloudSessionUrls;
import com.pelnevia.m1.impl.SessionImpl;
import com.pelnevia.m1.sdk.PlaySdk;
import com.pelnevia.m1.sdk.SessionRequester;
import com.pelnevia.m1.sdk.XYPlayerView;
import com.pelnevia.m1.sdk.XYSurfaceView;
import com.pelnevia.m1.utils.ApiUtils;
import com.pelnevia.playerlib.decoder.FrameBuffer;
import com.pelnevia.playerlib.decoder.FrameBufferPool;
import com.pelnevia.playerlib.rtc.PlayerRtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import backend.CloudBackend;
import backend.M1Routes;

/**
 * The M1 path from PlaySdk.startGame (playUrl and sid in the session info) to the native engine
 * stand-in, whose log file shows what reached it, with the backend stand-in on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class M1PlayerPathTest {
    /**
     * Session id written into the session info; the backend's recorded answers, the engine log and
     * the reconnect body are all checked against it.
     */
    private static final long SID = 4242;
    /**
     * A minimal offer with one sendonly H264 video line, used by the tests that call
     * PlayerManager.setRemoteSdp without the backend.
     */
    private static final String OFFER = "v=0\r\nm=video 9 RTP/AVP 96\r\na=sendonly\r\na=rtpmap:96 H264/90000\r\n";

    private CloudBackend backend;
    private M1Routes routes;
    private ActivityController<Activity> controller;
    private Activity activity;
    private FrameLayout container;
    private final RecordingStateListener listener = new RecordingStateListener();
    /**
     * Aliases the listener's own list, so reading or clearing events acts on what the listener
     * records.
     */
    private final List<String> events = listener.events;

    @Before
    public void setUp() throws Exception {
        backend = CloudBackend.start();
        routes = M1Routes.install(backend);
        // setup() takes the activity through create, start and resume, so lifecycle tests begin
        // from a resumed screen.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        container = new FrameLayout(activity);
        // The container must be attached as the content view so that the views the SDK adds to it
        // get laid out and receive a size.
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        // The game is stopped on the shared singleton first, so no session keeps calling the
        // backend once it is gone or leaks into the next test.
        PlaySdk.getInstance().stopGame();
        backend.stop();
    }

    private void startGame() {
        PlaySdk.getInstance().startGame(activity, container, config());
        // startGame returns before the exchange completes; a recorded answer for SID marks the
        // point where the offer was answered.
        waitFor(10, () -> routes.answers.containsKey(SID));
    }

    private SessionConfig config() {
        SessionConfig config = new SessionConfig();
        // With SID 4242, playUrl ends in /m1/sdp/4242 on the running backend.
        config.sessionInfo = "{\"sid\":" + SID + ",\"playUrl\":\"" + backend.baseUrl() + "/m1/sdp/" + SID
                + "\",\"playType\":1,\"uid\":\"u1\",\"tid\":7}";
        config.baseUrl = backend.baseUrl();
        config.token = "token-1";
        config.stateListener = listener;
        return config;
    }

    private String engineLog() {
        try {
            File log = new File(activity.getExternalFilesDir(""), "nativelogs/playerlib.log");
            // A missing log yields "", so callers see no packets instead of a read failure; any
            // other read error fails the test.
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The upstream packets the engine logged, in order, in hex. */
    private List<String> packets() {
        List<String> packets = new ArrayList<>();
        for (String line : engineLog().split("\n")) {
            // Only lines holding "] input #" count, and the packet is their last space-separated
            // token: a line ending " 02" adds "02".
            if (line.contains("] input #")) {
                packets.add(line.substring(line.lastIndexOf(' ') + 1));
            }
        }
        return packets;
    }

    private static ByteBuffer bytes(String hex) {
        // Two hex digits per byte, so "0a1b" gives {0x0a, 0x1b}; a trailing odd digit is dropped
        // by the integer division.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ByteBuffer.wrap(bytes);
    }

    /** A touch packet as "type:pointerId@x,y" (and ";id@x,y" per point of a move). */
    private static String touch(String hex) {
        ByteBuffer in = bytes(hex);
        // Parses big-endian (ByteBuffer's default): skips six bytes, reads a type byte, skips an
        // int, then reads a point count only for type 2, one point otherwise.
        in.position(6);
        int type = in.get();
        StringBuilder text = new StringBuilder().append(type).append(':');
        in.getInt();
        int count = type == 2 ? in.getInt() : 1;
        for (int i = 0; i < count; i++) {
            text.append(i > 0 ? ";" : "").append(in.getInt()).append('@').append((int) in.getFloat()).append(',')
                    .append((int) in.getFloat());
            // Each point is an id and two floats followed by 16 further bytes; skipping them puts
            // the next point's id at the right offset.
            in.position(in.position() + 16);
        }
        return text.toString();
    }

    private XYSurfaceView surfaceView() {
        // The SDK adds an XYPlayerView as the container's first child; touch and surface tests act
        // on its surfaceView.
        return ((XYPlayerView) container.getChildAt(0)).surfaceView;
    }

    /**
     * Pointer ids run 0..n-1 over the (x, y) pairs: event(ACTION_MOVE, 110, 60, 210, 160) gives id
     * 0 at (110, 60) and id 1 at (210, 160).
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Down and event times are 0, precision is 1, and device, flags and source are 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void renderingStartCreatesTheInstanceAndAnswersTheCloudOffer() {
        startGame();
        String log = engineLog();
        // The log must show the instance created for this session and the cloud's offer, whose
        // origin line carries SID, stored before the backend receives an answer.
        assertTrue(log, log.contains("createInstance") && log.contains("session_id=" + SID));
        assertTrue(log, log.contains("setRemoteDescription type=0 stored") && log.contains("o=cloud " + SID));
        String answer = routes.answers.get(SID);
        assertTrue(answer, answer.contains("o=- " + SID) && answer.contains("a=rtpmap:102 H264/90000"));
        assertTrue(events.contains("event 100004"));
    }

    @Test
    public void surfaceReadyRequestsAnIFrame() {
        startGame();
        // The fake holder reports a 640x360 surface as a real one would once sized; the first
        // upstream packet is then compared with a fixed hex string.
        shadowOf(surfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 360);
        waitFor(10, () -> events.contains("event 100009"));
        assertEquals("01010000000103", packets().get(0));
    }

    @Test
    public void touchesReachTheEngineAsPackets() {
        startGame();
        XYSurfaceView view = surfaceView();
        // Positions are sent divided by the view's width and height, so the view must be laid out
        // before any event is dispatched.
        waitFor(10, () -> view.getWidth() > 0);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 50));
        // Pointer index 1 shifted into the action marks the second finger as the acting one.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                100, 50, 200, 150));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 60, 210, 160));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                110, 60, 210, 160));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 110, 60));
        // Five events give five packets: two downs, one move listing both points, and two lifts.
        waitFor(10, () -> packets().size() == 5);
        List<String> touches = new ArrayList<>();
        for (String packet : packets()) {
            touches.add(touch(packet));
        }
        // Each lift is reported at the lifted pointer's own position, e.g. pointer 1 at (210, 160)
        // for the pointer-up.
        assertEquals("[1:0@100,50, 1:1@200,150, 2:0@110,60;1@210,160, 0:1@210,160, 0:0@110,60]", touches.toString());
        // The first packet ends with the position normalised to the view: 100 / width, 50 / height.
        ByteBuffer first = bytes(packets().get(0));
        // The packet ends with two floats, the normalised x followed by the normalised y.
        assertEquals(100f / view.getWidth(), first.getFloat(first.limit() - 8), 1e-6);
        assertEquals(50f / view.getHeight(), first.getFloat(first.limit() - 4), 1e-6);
    }

    @Test
    public void stoppingTheScreenSuspendsAndStartingResumes() {
        startGame();
        controller.pause().stop();
        waitFor(10, () -> events.contains("event 100011"));
        assertEquals("01010000000104", packets().get(0));
        // After a restart and resume, the next pause and stop must bring the logged packet count
        // to exactly two.
        controller.restart().resume();
        controller.pause().stop();
        waitFor(10, () -> packets().size() == 2);
    }

    @Test
    public void networkBackReconnectsTheSession() {
        startGame();
        // Clearing answers means the later wait passes only on an answer produced after the
        // network returns.
        routes.answers.clear();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network announced by broadcast reads as a loss; idling the main looper
        // lets the receiver handle it before the network is set back.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(10, () -> routes.answers.containsKey(SID));
        // The session must report 100004 again after 100010 was raised, not only from its first
        // start.
        assertTrue(events.toString(), events.lastIndexOf("event 100004") > events.indexOf("event 100010"));
        assertTrue(backend.requests.stream().anyMatch(r -> r.path.equals("/session/reconnect")
                && r.body.equals("{\"sid\":" + SID + "}")));
        // split with limit -1 keeps trailing empty pieces, so parts minus one counts occurrences:
        // "x createInstance y createInstance" splits into 3, giving 2.
        assertEquals(2, engineLog().split("createInstance", -1).length - 1);
    }

    @Test
    public void theEngineTakesNothingBeforeItsInstanceNorAnEmptyOffer() {
        // The player is built without the SDK; its listener only collects the answers it produces.
        List<String> answers = new ArrayList<>();
        PlayerManager player = new PlayerManager(activity, new PlayerEventListener() {
            @Override
            public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void onAnswerSdp(String sdp) {
                answers.add(sdp);
            }
        });
        // The offer and the input come before any instance exists, and the empty offer comes after
        // one does; none of these may produce an answer or a logged packet.
        player.setRemoteSdp(OFFER);
        player.inputData(new byte[] {1});
        player.createRtcInstance(9);
        player.setRemoteSdp("");
        assertTrue(answers.isEmpty());
        player.setRemoteSdp(OFFER);
        player.inputData(new byte[] {2});
        player.onDestroy();
        assertEquals(1, answers.size());
        // Only the byte sent after the instance and its offer reaches the log, as hex "02".
        assertEquals("[02]", packets().toString());
    }

    @Test
    public void touchesAreClampedToTheViewAndDroppedWhileTouchIsOff() {
        List<String> touches = new CopyOnWriteArrayList<>();
        // A 200x100 view; touch starts off, so the first down at (50, 50) must produce nothing.
        XYSurfaceView view = new XYSurfaceView(activity);
        view.layout(0, 0, 200, 100);
        view.setTouchViewListener(new TouchListener() {
            @Override
            public void onPointerStart(int pointerId, int toolType, float x, float y, float pressure,
                                       float majorRadius, float minorRadius, float orientation) {
                touches.add(x + "," + y + " " + minorRadius + "," + orientation);
            }

            @Override
            public void onPointerEnd(int pointerId, int toolType, float x, float y, float pressure,
                                     float majorRadius, float minorRadius, float orientation) {
            }

            @Override
            public void onTouchBatch(int toolType, TouchPoint[] points) {
            }
        });
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        view.setTouchEnabled(true);
        // (300, -20) lies outside the view and is clamped to (200, 0).
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 300, -20));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 25));
        // The listener can be called after dispatch returns, so the test waits for both starts.
        waitFor(10, () -> touches.size() == 2);
        // The last two floats, named minorRadius and orientation here, are the clamped position
        // over the view size: 200/200 = 1.0 and 0/100 = 0.0, then 50/200 = 0.25 and 25/100 = 0.25.
        assertEquals("[200.0,0.0 1.0,0.0, 50.0,25.0 0.25,0.25]", touches.toString());
    }

    /** Touches queued behind a listener still busy with the first keep their own pointer. */
    @Test
    public void surfaceTouchesQueuedBehindABusyListenerKeepTheirPointers() {
        // The first start blocks on this latch, so the next two events queue behind it; their ids
        // and positions must survive the wait.
        CountDownLatch busy = new CountDownLatch(1);
        List<String> touches = new CopyOnWriteArrayList<>();
        XYSurfaceView surface = surface(touches, busy);
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                10, 20, 100, 120));
        // With no index shifted in, the acting pointer is index 0, so pointer 0 at (10, 20) is
        // reported lifted while two were down.
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP, 10, 20, 100, 120));
        busy.countDown();
        waitFor(10, () -> touches.size() == 3);
        assertEquals("[start 1 0@10,20, start 2 1@100,120, end 2 0@10,20]", touches.toString());
    }

    /** A gesture that a parent takes over (a cancel) ends every pointer still down, the last first. */
    @Test
    public void surfaceCancelEndsEveryPointerStillDown() {
        List<String> touches = new CopyOnWriteArrayList<>();
        // A latch already at zero makes every start return at once.
        XYSurfaceView surface = surface(touches, new CountDownLatch(0));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                10, 20, 100, 120));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 10, 20, 100, 120));
        waitFor(5, () -> touches.size() == 4);
        // The pointer count falls with each end: 2 for pointer 1, then 1 for pointer 0.
        assertEquals("[start 1 0@10,20, start 2 1@100,120, end 2 1@100,120, end 1 0@10,20]", touches.toString());
    }

    /** A laid-out surface with touch on, as GamePresenter sets it; the listener tells "start|end count id@x,y"
     *  and holds each start up to a second while busy is up. */
    private XYSurfaceView surface(List<String> touches, CountDownLatch busy) {
        XYSurfaceView surface = new XYSurfaceView(activity);
        // Laid out as 200x200 so touch positions fall inside the view.
        surface.layout(0, 0, 200, 200);
        surface.setTouchViewListener(new TouchListener() {
            @Override
            public void onPointerStart(int count, int id, float x, float y, float pressure, float size, float normX,
                                       float normY) {
                touches.add("start " + count + " " + id + "@" + (int) x + "," + (int) y);
                try {
                    // The one-second bound releases the listener even if the latch is never
                    // counted down.
                    busy.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onPointerEnd(int count, int id, float x, float y, float pressure, float size, float normX,
                                     float normY) {
                touches.add("end " + count + " " + id + "@" + (int) x + "," + (int) y);
            }

            @Override
            public void onTouchBatch(int count, TouchPoint[] points) {
            }
        });
        surface.setTouchEnabled(true);
        return surface;
    }

    @Test
    public void theScreenDrivesOneSessionHoweverOftenStartedAndNoneOnceStopped() {
        startGame();
        // A second start on the same screen must not add a session: one stop then yields event
        // 100011 exactly once.
        startGame();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();
        assertEquals(1, Collections.frequency(events, "event 100011"));
        PlaySdk.getInstance().stopGame();
        events.clear();
        // Stopped before its layout task ran.
        PlaySdk.getInstance().startGame(activity, container, config());
        PlaySdk.getInstance().stopGame();
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume().pause().stop();
        assertFalse(events.toString(), events.contains("event 100004") || events.contains("event 100011"));
    }

    @Test
    public void beforeStartGameTheSdkCallsDoNothing() throws Exception {
        // The SDK lives in statics: make it one that init set up and no game has started on.
        Field gameConfig = PlaySdk.class.getDeclaredField("gameConfig");
        // The private field is cleared through reflection on the singleton; the test passes if the
        // three calls then return without throwing.
        gameConfig.setAccessible(true);
        gameConfig.set(PlaySdk.getInstance(), null);
        PlaySdk.getInstance().setQualityLevel(1);
        PlaySdk.getInstance().pause();
        PlaySdk.getInstance().resume();
    }

    @Test
    public void aSessionTornDownByAFatalStatusNeitherReportsNorReconnects() {
        CloudSessionUrls info = new CloudSessionUrls();
        info.baseUrl = backend.baseUrl();
        info.token = "token-1";
        // With the network marked available, only the error codes decide whether the session
        // reports or reconnects.
        info.networkAvailable = true;
        SessionImpl session = new SessionImpl(activity, listener, info, new ConfigObserver());
        session.requester.getListener().onError(100109, true, "no offer");
        // The non-fatal error comes after the fatal one has torn the session down, so it must not
        // be reported.
        session.requester.getListener().onError(100110, false, "start session failed");
        assertEquals("[error 100109]", events.toString());
    }

    @Test
    public void aSecondApplyPollsAgainAfterAnExhaustedLoop() {
        CloudSessionUrls info = new CloudSessionUrls();
        info.baseUrl = backend.baseUrl();
        info.token = "token-1";
        info.applyAppId = -1; // an appId no container runs: the session stays preparing
        List<String> heard = new CopyOnWriteArrayList<>();
        SessionRequester requester = new SessionRequester(info, new SessionListener() {
            @Override
            public void onError(int code, boolean fatal, String content) {
                heard.add("status " + code);
            }

            @Override
            public void onRemoteSdp(String sdp) {
            }

            @Override
            public void onEvent(int code, String content) {
                heard.add("event " + code);
            }

            @Override
            public void onInService() {
            }
        });
        requester.applySession();
        // The long limit lets the first apply's polling run out and report status 100104 before a
        // second apply is made.
        waitFor(40, () -> heard.contains("status 100104"));
        heard.clear();
        requester.applySession();
        waitFor(10, () -> heard.contains("event 100002"));
        // A second apply must start polling again, reaching event 100002, instead of reporting the
        // exhausted result at once.
        assertFalse(heard.toString(), heard.contains("status 100104"));
    }

    @Test
    public void landscapeIsAskedOfAnActivityStillUnspecified() {
        // The Robolectric activity starts with no requested orientation, so asking for landscape
        // sets it.
        ApiUtils.setActivityOrientation(activity, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void aPlayerWithoutListenerPlaysAudioAndTakesAnOffer() throws Exception {
        // Threads named "AudioPlayer" are counted before and after, so only the one this player
        // starts is checked.
        Set<Thread> before = audioThreads();
        PlayerManager player = new PlayerManager(activity, null);
        player.createRtcInstance(9);
        player.setRemoteSdp(OFFER);
        // Gives the player time to start its audio thread after the offer.
        Thread.sleep(500);
        Set<Thread> audio = audioThreads();
        audio.removeAll(before);
        assertEquals(1, audio.size());
        player.onDestroy();
        Thread thread = audio.iterator().next();
        // onDestroy must end the audio thread; joining with a limit of 5000 ms keeps a stuck
        // thread from hanging the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
        // Even with no listener to hand it to, the offer must have been answered in the engine.
        assertTrue(engineLog().contains("createLocalDescription"));
    }

    private static Set<Thread> audioThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("AudioPlayer"))
                .collect(Collectors.toSet());
    }

    @Test
    public void inputQueuedBehindDestroyNeverReachesTheFreedInstance() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        List<Long> handles = new CopyOnWriteArrayList<>();
        // Replaces the native calls: createInstance returns handle 7, initLogger blocks on hold,
        // and each input records the handle it was given.
        PlayerRtcEngine engine = new PlayerRtcEngine(null) {
            @Override
            public long createInstance(String config) {
                return 7;
            }

            @Override
            public void initLogger(String modulePath, int level) {
                try {
                    hold.await(); // keeps the engine's thread busy until the input is queued
                } catch (InterruptedException ignored) {
                }
            }

            @Override
            public void destroyInstance(long instance) {
            }

            @Override
            public boolean nativeInputOtherData(long instance, byte[] bytes, int frameNum, boolean hasMoved) {
                handles.add(instance);
                return true;
            }
        };
        // initialize, then setLogger, whose initLogger holds the engine's thread, so destroy is
        // queued behind it and the input below is queued after destroy.
        engine.initialize("{}");
        engine.setLogger("", 1);
        engine.destroy();
        // Releases the held thread after 300 ms, while the test thread is already waiting on its
        // input call.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            hold.countDown();
        }).start();
        // The input runs after destroy has freed the instance, so it must report false and reach
        // no native call.
        assertFalse(engine.inputOtherData(new byte[] {1}, 1, true));
        assertEquals("[]", handles.toString());
    }

    @Test
    public void thePoolHandsOutItsBuffersAndTakesThemBack() {
        FrameBufferPool pool = new FrameBufferPool();
        FrameBuffer first = pool.obtain();
        // Starting at 1 takes 199 more buffers, 200 in all, after which obtain returns null.
        for (int i = 1; i < 200; i++) {
            pool.obtain();
        }
        assertNull(pool.obtain());
        pool.enqueue(first);
        // Once enqueued and recycled, the next obtain hands back that same buffer object.
        pool.recycle();
        assertSame(first, pool.obtain());
    }
}
