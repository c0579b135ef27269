/*
 * Drives a connected session from TcrTestSession through seat, microphone, video profile, text,
 * desktop and game calls, custom data channels, local capture, a remote video sink and the render
 * view. The callback and channelObserver adapters turn every reply into a short string in the
 * shared results list, which the test polls and then asserts on. The requests the cloud end logged
 * on "ack" are read back through requests() and compared as "type field=value" strings. results is
 * cleared before the channel phase, so later checks see only what came after it. The second test
 * uses a session that was only created and never started, and checks that calls made before its
 * data channel opens produce no callback.
 */
package com.tencent.tcr.sdk;

import static com.tencent.tcr.sdk.TcrTestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.VideoFrame;
import com.tencent.tcr.sdk.api.data.MultiUser;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;
import com.tencent.tcr.sdk.plugin.webrtc.SurfaceRenderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.twebrtc.VideoTrack;

/** The calls a caller makes on a connected session, their requests to the cloud end and their replies. */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionCallsTest {
    /**
     * Callbacks add entries while waitFor polls and the assertions read, so a copy-on-write list
     * lets both sides use it without extra locking.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    /**
     * Success adds "name ok", followed by " " and the result when the result is non-null. Failure
     * adds "name code", so a failed changeSeat with 101004 becomes "changeSeat 101004".
     */
    private <T> AsyncCallback<T> callback(String name) {
        return new AsyncCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // A null result adds nothing after "ok", so each expected "changeSeat ok" means
                // that call's reply carried no result.
                results.add(name + " ok" + (result == null ? "" : " " + result));
            }

            @Override
            public void onFailure(int code, String msg) {
                // The message text is dropped so that the assertions depend only on the numeric
                // code.
                results.add(name + " " + code);
            }
        };
    }

    /**
     * Records the three observer events as "name connected port", "name error code" and "name got
     * text", so waitFor can look for one exact string.
     */
    private CustomDataChannel.Observer channelObserver(String name) {
        return new CustomDataChannel.Observer() {
            @Override
            public void onConnected(int port) {
                results.add(name + " connected " + port);
            }

            @Override
            public void onError(int port, int code, String msg) {
                results.add(name + " error " + code);
            }

            @Override
            public void onMessage(int port, ByteBuffer data) {
                // decode reads the bytes from the buffer's position to its limit as UTF-8, so a
                // sent "one" shows up as "first got one".
                results.add(name + " got " + StandardCharsets.UTF_8.decode(data));
            }
        };
    }

    /** The data of each request the cloud end got on "ack", as "type field=value ...". */
    private static List<String> requests(TcrTestSession s) {
        // Each "ack" payload is parsed as JSON and only its "data" object is kept; "type" comes
        // first and every other entry follows as " key=value".
        return s.got("ack").stream().map(m -> {
            JsonObject data = JsonParser.parseString(m).getAsJsonObject().getAsJsonObject("data");
            // Values are printed with JsonElement.toString, so strings keep their quotes and
            // numbers do not (user_id="ticket-1" but seat_index=0). Gson's JsonObject keeps
            // insertion order, so the expected strings follow the order in which the fields were
            // written.
            return data.get("type").getAsString() + data.entrySet().stream().filter(e -> !e.getKey().equals("type"))
                    .map(e -> " " + e.getKey() + "=" + e.getValue()).collect(Collectors.joining());
        }).collect(Collectors.toList());
    }

    @Test
    public void eachCallSendsItsRequestAndDeliversItsReply() throws Exception {
        // The constructor returns only after the app's channel on 7000 is connected and the
        // viewport is set, so every call below runs on an open session.
        TcrTestSession s = new TcrTestSession("android", false);
        try {
            TcrSession session = s.session;
            // These first three calls are expected to succeed; the same calls further down with
            // other arguments get error codes.
            session.changeSeat("ticket-1", MultiUser.Role.PLAYER, 0, callback("changeSeat"));
            session.requestChangeSeat("ticket-1", MultiUser.Role.VIEWER, 0, callback("requestChangeSeat"));
            session.setMicMute("ticket-1", MultiUser.MIC_STATUS_ON, callback("setMicMute"));
            // error replies of the cloud end arrive as the SDK's codes
            session.changeSeat("somebody", MultiUser.Role.PLAYER, 0, callback("changeSeat"));
            // Same ticket as before, but seat index 3 instead of 0, answered with 101001.
            session.requestChangeSeat("ticket-1", MultiUser.Role.PLAYER, 3, callback("requestChangeSeat"));
            session.setMicMute("somebody", MultiUser.MIC_STATUS_OFF, callback("setMicMute"));
            // the frame rate and the top bitrate are held to 10..60 and 1000..15000
            session.setRemoteVideoProfile(120, 800, 20000, callback("profile"));
            // These five calls take no callback, so they add nothing to results and can be checked
            // only through the requests the cloud end logged.
            session.pasteText("hello");
            session.setRemoteDesktopResolution(1920, 1080);
            session.restartCloudApp();
            session.pauseStreaming();
            session.resumeStreaming();
            // Seven entries: the six seat and microphone replies plus the profile reply.
            waitFor(() -> results.size() == 7);
            // The six replies are expected in the order they were sent, with the profile reply
            // after them at index 6.
            assertEquals(Arrays.asList("changeSeat ok", "requestChangeSeat ok", "setMicMute ok", "changeSeat 101004",
                            "requestChangeSeat 101001", "setMicMute 101004"), results.subList(0, 6));
            // The profile result prints as a JSON object, so whatever follows "profile ok " is
            // parsed to read the values that were actually applied.
            JsonObject profile = JsonParser.parseString(results.get(6).substring("profile ok ".length())).getAsJsonObject();
            assertEquals(60, profile.get("fps").getAsInt());
            assertEquals(15000, profile.get("max_bitrate").getAsInt());
            // resume is the last request sent, so once it is logged the earlier ones are expected
            // to be logged too; requests() is re-read from the log on every poll.
            waitFor(() -> requests(s).stream().anyMatch(r -> r.contains("resume")));
            // containsAll checks presence, not order, and ignores any other requests the session
            // sends, including those of the calls that failed.
            assertTrue(requests(s).containsAll(Arrays.asList(
                    "seat_change user_id=\"ticket-1\" to_role=\"player\" seat_index=0",
                    "submit_seat_change user_id=\"ticket-1\" to_role=\"viewer\" seat_index=0",
                    "mic_status status=2 user_id=\"ticket-1\"",
                    "res_mode res=\"\" min_bitrate=800 max_bitrate=15000 fps=60 unit=\"Kbps\"",
                    "paste content=\"hello\"", "desktop_res width=1920 height=1080",
                    "game_op op=\"restart\"", "game_op op=\"pause\"", "game_op op=\"resume\"")));

            // a custom channel carries data both ways; once closed its port opens anew
            results.clear();
            // Port 7001 is a second channel alongside the app's 7000; the observer's onConnected
            // reports that port.
            CustomDataChannel channel = session.createCustomDataChannel(7001, channelObserver("first"));
            waitFor(() -> results.contains("first connected 7001"));
            // The cloud end sends the payload back, which the observer records as "first got one".
            channel.send(ByteBuffer.wrap("one".getBytes(StandardCharsets.UTF_8)));
            waitFor(() -> results.contains("first got one"));
            // The port is closed and then opened again with a new observer, and the reopened
            // channel has to connect and carry data like the first one.
            channel.close();
            channel = session.createCustomDataChannel(7001, channelObserver("second"));
            waitFor(() -> results.contains("second connected 7001"));
            channel.send(ByteBuffer.wrap("two".getBytes(StandardCharsets.UTF_8)));
            waitFor(() -> results.contains("second got two"));
            // a wrapped buffer of more bytes than 1200 is refused (its position is zero)
            assertFalse(channel.send(ByteBuffer.wrap(new byte[2000])));
            // The cloud end logs channel payloads under "custom_trans_" plus the port, so exactly
            // "one" and "two" shows that the refused 2000-byte buffer never went out and that both
            // channels used the same port.
            assertEquals(Arrays.asList("one", "two"), s.got("custom_trans_7001"));

            // local microphone and camera tracks, and the remote video's frames to a sink
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA);
            // With both permissions granted, one front-facing camera registered as "1" gives local
            // video capture a device under Robolectric.
            CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("1", front);
            PeerConnectionClient client = s.session.peerConnection;
            session.setEnableLocalAudio(true);
            session.setEnableLocalVideo(true);
            // Enabling local audio and video attaches a track to each sender, so the test waits
            // until both are non-null.
            waitFor(() -> client.videoTransceiver.getSender().track() != null
                    && client.audioTransceiver.getSender().track() != null);
            assertEquals("audio", client.audioTransceiver.getSender().track().kind());
            List<Long> captured = new CopyOnWriteArrayList<>();
            ((VideoTrack) client.videoTransceiver.getSender().track()).addSink(f -> captured.add(f.getTimestampNs()));
            // Two frames show that capture is running before it is turned off.
            waitFor(() -> captured.size() >= 2);
            session.setEnableLocalVideo(false);
            // The client's log line marks the point at which the disable call has been handled.
            waitFor(() -> ShadowLog.getLogsForTag("[TCR]PeerConnectionClient").stream()
                    .anyMatch(l -> l.msg.equals("setEnableLocalVideo() enable=false")));
            // the camera gives frames as the clock runs; a frame already on its way may still come
            runFor(200);
            // The count is taken after frames already in flight have landed, so the 500 ms that
            // follow must add none.
            int count = captured.size();
            runFor(500);
            assertEquals(count, captured.size());

            List<VideoFrame> frames = new CopyOnWriteArrayList<>();
            // The sink receives the remote video's frames; passing null detaches it again.
            session.setVideoSink(frames::add);
            waitFor(() -> frames.size() >= 2);
            session.setVideoSink(null);
            VideoFrame frame = frames.get(0);
            // Remote frames here are 320x180 with a Y stride equal to the width, so Y rows carry
            // no padding.
            assertEquals(320, frame.getWidth());
            assertEquals(180, frame.getHeight());
            assertEquals(320, ((VideoFrame.I420Buffer) frame.getBuffer()).strideY);
            // Frames handed to the caller's sink are released by the caller once it is done with
            // them.
            frames.forEach(VideoFrame::release);
            // a remote video track that comes after the sink was detached reaches no sink
            client.peerConnectionObserver.onTrack(client.videoTransceiver);
            runFor(200);
            // Measured after 200 ms as with the camera above, so a frame already on its way does
            // not fail the check.
            int detached = frames.size();
            runFor(500);
            assertEquals(detached, frames.size());

            // the render view cleared and then set again shows the video again
            SurfaceRenderView surface = (SurfaceRenderView) s.view.mRenderView;
            // Clearing the view and setting the same one back must resume rendering;
            // framesRendered is read after the reattach and must grow by five.
            session.setRenderView(null);
            session.setRenderView(s.view);
            long shown = surface.eglRenderer.framesRendered;
            waitFor(() -> surface.eglRenderer.framesRendered >= shown + 5);
        } finally {
            // Stops the game, waits for event 100012, then shuts down the backend and the cloud
            // end.
            s.close();
        }
    }

    /** Lets the clock run for ms, the main looper with it. */
    private static void runFor(long ms) {
        // Turns a fixed delay into a waitFor condition, so the clock runs and the main looper is
        // served while waiting; the ms value has to stay within waitFor's ten seconds.
        long until = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void callsBeforeTheChannelsAreOpenAreRefused() throws Exception {
        List<TcrSession.Event> seen = new CopyOnWriteArrayList<>();
        // This session is created but never started, so it reaches STATE_INITED without connecting
        // and its data channel stays closed.
        TcrSession session = TcrSdk.getInstance().createTcrSession(
                TcrSessionConfig.builder().observer((event, data) -> seen.add(event)).build());
        waitFor(() -> seen.contains(TcrSession.Event.STATE_INITED));
        // Each of these calls runs while the data channel is closed.
        session.changeSeat("ticket-1", MultiUser.Role.PLAYER, 0, callback("changeSeat"));
        session.setMicMute("ticket-1", MultiUser.MIC_STATUS_ON, callback("setMicMute"));
        session.setRemoteVideoProfile(30, 1000, 5000, callback("profile"));
        session.getKeyboard().checkKeyboardCapsLock(callback("caps"));
        session.pasteText("hello");
        // The refusal shows in the session's log, which records both the state and the closed
        // channel.
        assertTrue(ShadowLog.getLogsForTag("[TCR]TcrSessionImpl").stream()
                .anyMatch(l -> l.msg.equals("setMicMute() mState=INITED mIsDataChannelOpen=false")));
        // a request that went out would wait 5 s for its answer, then fail with 100010
        Thread.sleep(5500);
        // Neither onSuccess nor onFailure ran for any of the five calls, so the refused calls sent
        // no request and got no timeout; the list is printed if the check fails.
        assertTrue(results.toString(), results.isEmpty());
        session.release();
    }
}
