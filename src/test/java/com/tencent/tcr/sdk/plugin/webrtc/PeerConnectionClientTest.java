/*
 * Each test builds a TcrSessionImpl directly, with no backend, and waits for STATE_INITED, whose
 * payload is the Base64 local offer; the session is released after the test. The tests call the
 * webrtc layer's entry points themselves: PeerConnectionObserver state changes, the remote video
 * sink, CallMetrics stats callbacks and the surface view's holder callbacks. flushClient waits for
 * a marker task on the client's executor to run. The fake I420 buffer counts its references in an
 * int array, which lets the tests check how frames are retained and released.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import static com.pelnevia.TestWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;
import android.view.SurfaceHolder;

import com.android.volley.VolleyError;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.view.TcrRenderView;
import com.tencent.tcr.sdk.hide.AppContextHolder;
import com.tencent.tcr.sdk.plugin.constant.PlaybackStats;
import com.tencent.tcr.sdk.plugin.impl.ReconnectErrorListener;
import com.tencent.tcr.sdk.plugin.impl.ReconnectJetsonErrorListener;
import com.tencent.tcr.sdk.plugin.impl.TcrRenderViewImpl;
import com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin;
import com.tencent.tcr.sdk.plugin.impl.TcrSessionImpl;
import com.tencent.tcr.sdk.plugin.manager.PrefsStore;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.twebrtc.PeerConnection;
import org.twebrtc.RTCStats;
import org.twebrtc.RTCStatsReport;
import org.twebrtc.StatsReport;
import org.twebrtc.VideoFrame;

/** The rules of the webrtc layer: connection states, stats rounds, the render view's surface. */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Written by the observer on another thread and read by the waitFor poll, hence volatile.
     */
    private volatile String initedPayload;
    private TcrSessionImpl session;

    @Before
    public void newSession() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.context = app;
        // Each run uses its own SharedPreferences file "webrtc_test" (mode 0 is MODE_PRIVATE).
        PrefsStore.PrefsHolder.INSTANCE.prefs = app.getSharedPreferences("webrtc_test", 0);
        session = new TcrSessionImpl(TcrSessionConfig.builder().observer((event, data) -> {
            if (event == TcrSession.Event.STATE_INITED) {
                initedPayload = (String) data;
            }
            events.add(event.name());
        }).build(), "");
        waitFor(5, () -> initedPayload != null);
    }

    @After
    public void release() {
        session.release();
    }

    /**
     * Queues a latch countdown on the client's executor and waits up to five seconds for it to
     * run; the tests rely on it running after the work the observer calls queued.
     */
    private static void flushClient() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        PeerConnectionClient.executor.execute(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectionStatesMoveTheSession() throws Exception {
        String offer = new String(Base64.decode(initedPayload, Base64.NO_WRAP), "UTF-8");
        // With DOTALL, . also matches line ends; the offer must hold "a=fmtp:111 " followed by
        // ";stereo=1" with no backslash between them.
        assertTrue(offer, offer.matches("(?s).*a=fmtp:111 [^\\\\]*;stereo=1.*"));

        PeerConnectionObserver observer = session.peerConnection.peerConnectionObserver;
        observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
        flushClient();
        assertEquals(TcrSessionImpl.State.CONNECTED, session.state);
        // connectedAt is stamped when the session moves to CONNECTED.
        assertTrue(session.connectedAt > 0);

        observer.onConnectionChange(PeerConnection.PeerConnectionState.DISCONNECTED);
        // DISCONNECTED followed by FAILED gives a single STATE_RECONNECTING and schedules
        // reconnectFuture.
        observer.onConnectionChange(PeerConnection.PeerConnectionState.FAILED);
        flushClient();
        assertEquals(TcrSessionImpl.State.PENDING_RECONNECT, session.state);
        assertEquals(1, events.stream().filter("STATE_RECONNECTING"::equals).count());
        ScheduledFuture<?> checker = session.reconnectFuture;
        assertNotNull(checker);

        // Release cancels the scheduled reconnect check.
        session.release();
        assertTrue(checker.isCancelled());
        // a reconnect request that fails after the stop leaves the session closed
        new ReconnectErrorListener(session).onErrorResponse(new VolleyError("refused"));
        assertEquals(TcrSessionImpl.State.CLOSED, session.state);
        new ReconnectJetsonErrorListener(session).onErrorResponse(new VolleyError("refused"));
        assertEquals(TcrSessionImpl.State.CLOSED, session.state);
    }

    @Test
    public void aFrameReleasedByTheCallersSinkReleasesItsI420Buffer() throws Exception {
        session.setVideoSink(com.tencent.tcr.sdk.api.VideoFrame::release);
        flushClient();
        // refs starts at 1, the reference held by whoever handed over the frame.
        int[] refs = {1};
        session.peerConnection.remoteVideoSink.onFrame(new VideoFrame(i420(refs), 0, 1));
        // only the reference of the frame's giver is left
        assertEquals(1, refs[0]);
    }

    @Test
    public void statsRoundEndsWithTheStandardReport() {
        CallMetrics metrics = CallMetrics.getInstance();
        // A fresh PlaybackStats, so values from other tests do not carry into this round.
        metrics.stats = new PlaybackStats();
        List<PlaybackStats> rounds = new CopyOnWriteArrayList<>();
        java.util.Observer observer = (o, arg) -> rounds.add((PlaybackStats) arg);
        metrics.addObserver(observer);
        // The legacy report supplies googRtt but does not end a round, so no observer hears it
        // yet.
        metrics.onComplete(new StatsReport[] {
                new StatsReport(new StatsReport.Value[] {new StatsReport.Value("googRtt", "12")})});
        assertTrue(rounds.isEmpty());

        Map<String, Object> video = new HashMap<>();
        video.put("kind", "video");
        video.put("framesDecoded", 30L);
        video.put("framesPerSecond", 14.6);
        video.put("mimeType", "video/H264");
        Map<String, RTCStats> report = new HashMap<>();
        report.put("IT0", new RTCStats("inbound-rtp", video));
        // The standard report ends the round and delivers one PlaybackStats that combines both
        // reports.
        metrics.onStatsDelivered(new RTCStatsReport(report));
        // Removed so that rounds from later polling do not add to the list.
        metrics.deleteObserver(observer);
        assertEquals(1, rounds.size());
        PlaybackStats stats = rounds.get(0);
        assertEquals(12, stats.rawRtt);
        assertEquals(30, stats.framesDecoded);
        // framesPerSecond 14.6 comes out as a render fps of 15.
        assertEquals(15, stats.getRenderFps());
        // The codec is the part of mimeType after the slash: "video/H264" gives "H264".
        assertEquals("H264", stats.codec);

        assertNotNull(metrics.fetchTask);
        ScheduledFuture<?> polling = metrics.fetchTask;
        // reset cancels the polling task and clears fetchTask.
        metrics.reset();
        assertNull(metrics.fetchTask);
        assertTrue(polling.isCancelled());
    }

    @Test
    public void surfaceViewRendersOnlyWithItsSurface() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TcrRenderViewImpl view = (TcrRenderViewImpl) TcrSdkPlugin.createTcrRenderView(activity, session,
                TcrRenderView.TcrRenderViewType.SURFACE);
        activity.setContentView(view);
        SurfaceRenderView surfaceView = (SurfaceRenderView) view.mRenderView;
        SurfaceEglRenderer renderer = surfaceView.eglRenderer;
        SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();

        // Robolectric creates no surface, so surfaceCreated is called directly with the fake
        // holder.
        surfaceView.surfaceCreated(holder);
        render(surfaceView, 1);
        assertEquals(1, renderer.framesRendered);

        // Switching super resolution remakes the EGL surface (Monet cannot start here: direct).
        view.setEnableSuperResolution(true);
        assertTrue(renderer.superResolutionEnabled);
        assertNotNull(renderer.eglSurface);
        render(surfaceView, 2);
        assertEquals(2, renderer.framesRendered);

        // Without a surface the EGL surface is dropped, and the next frame is counted as dropped
        // instead of rendered.
        surfaceView.surfaceDestroyed(holder);
        assertNull(renderer.eglSurface);
        render(surfaceView, 3);
        assertEquals(2, renderer.framesRendered);
        // Losing the surface does not close the session.
        assertFalse(events.contains("STATE_CLOSED"));
    }

    /** A small native I420 buffer as WebRTC gives it, its references counted in refs[0]: toI420() hands out one more. */
    private static VideoFrame.I420Buffer i420(int[] refs) {
        // A 4x2 frame: Y holds 8 bytes (4 by 2), U and V hold 2 bytes each (2 by 1), with matching
        // strides.
        return new VideoFrame.I420Buffer() {
            @Override public int getWidth() { return 4; }
            @Override public int getHeight() { return 2; }
            @Override public VideoFrame.I420Buffer toI420() { retain(); return this; }
            @Override public void retain() { refs[0]++; }
            @Override public void release() { refs[0]--; }
            @Override public ByteBuffer getDataY() { return ByteBuffer.allocate(8); }
            @Override public ByteBuffer getDataU() { return ByteBuffer.allocate(2); }
            @Override public ByteBuffer getDataV() { return ByteBuffer.allocate(2); }
            @Override public int getStrideY() { return 4; }
            @Override public int getStrideU() { return 2; }
            @Override public int getStrideV() { return 2; }
        };
    }

    /** Gives the view one small frame and waits until the renderer has taken its turn. */
    private static void render(SurfaceRenderView view, long framesReceived) {
        // Each frame's buffer starts with one reference.
        view.onFrame(new VideoFrame(i420(new int[] {1}), 0, System.nanoTime()));
        SurfaceEglRenderer r = view.eglRenderer;
        // framesReceived is the running total: the third call passes 3, which is met with 2
        // rendered and 1 dropped.
        waitFor(5, () -> r.framesRendered + r.framesDropped == framesReceived);
    }
}
