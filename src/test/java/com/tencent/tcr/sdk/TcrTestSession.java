/*
 * Starts a session the way the app does, through PlaySdk.startGame, against a local CloudBackend
 * with its routes installed, then waits until the app's channel on 7000 is connected. Two extra
 * routes reuse the "/tcr/sdp" handler: one rewrites its answer to name the jetson plan, and the
 * other answers a reconnect's pullstream offer in that route's shape. After startGame the render
 * view's surface callbacks are fired by hand and the constructor waits for the viewport. close()
 * stops the game and waits for the end event before it shuts down the backend and the cloud end.
 * count and got read the listener's events and the cloud end's received log, and waitFor gives
 * every wait ten seconds.
 */
package com.tencent.tcr.sdk;

import static org.robolectric.Shadows.shadowOf;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.pelnevia.RecordingStateListener;
import com.pelnevia.TestWait;
import com.pelnevia.m1.config.SessionConfig;
import com.pelnevia.m1.sdk.PlaySdk;
import com.tencent.tcr.sdk.hide.AppContextHolder;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.impl.TcrRenderViewImpl;
import com.tencent.tcr.sdk.plugin.impl.TcrSessionImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import backend.CloudBackend;
import backend.M1Routes;
import backend.TcrCloudEnd;
import backend.TcrRoutes;

/**
 * A TCR session started as the app starts one (PlaySdk.startGame with playType 2) against the backend
 * stand-in, connected, with its render view laid out in an activity; events records what the app's
 * StateListener hears.
 */
final class TcrTestSession {
    /**
     * SID goes into sessionInfo and the jetson plan's session_id, and the path test expects it in
     * the heartbeat path.
     */
    static final long SID = 77;

    final CloudBackend backend;
    final TcrCloudEnd cloud;
    /**
     * The app's StateListener writes into this listener; events is the same list, not a copy.
     */
    private final RecordingStateListener listener = new RecordingStateListener();
    final List<String> events = listener.events;
    final TcrRenderViewImpl view;
    final TcrSessionImpl session;

    /** jetson: the server session names the TcrJ plan, whose input goes out binary. */
    TcrTestSession(String platformType, boolean jetson) throws Exception {
        // one process has one application; the holder keeps the first test's
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        backend = CloudBackend.start();
        // The returned cloud end keeps each received message as "label payload", which got()
        // filters.
        cloud = TcrRoutes.install(backend);
        M1Routes.install(backend);
        // Forwards the body to "/tcr/sdp" on the same backend, decodes the answer's data.sdp from
        // Base64 JSON, adds plan, server_ip and plan_meta, and encodes it again. For example, a
        // request_id R becomes the stream_url "request=R".
        backend.route("/tcr/jetson", (path, token, body) -> {
            JsonObject answer = JsonParser.parseString(post("/tcr/sdp", token, body)).getAsJsonObject();
            JsonObject data = answer.getAsJsonObject("data");
            JsonObject server = JsonParser.parseString(decode(data.get("sdp").getAsString())).getAsJsonObject();
            server.addProperty("plan", "MobilePlanJetson");
            // a TcrJ session reconnects at server_ip with the stream of its plan
            server.addProperty("server_ip", backend.baseUrl());
            JsonObject plan = new JsonObject();
            plan.addProperty("session_id", "jetson-" + SID);
            plan.addProperty("stream_url", "request=" + server.get("request_id").getAsString());
            server.add("plan_meta", plan);
            data.addProperty("sdp", encode(server.toString()));
            return answer.toString();
        });
        // the new offer of a reconnect answered as a first one
        backend.route("/webrtc/v1/pullstream", (path, token, body) -> {
            JsonObject offer = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("localsdp");
            JsonObject request = new JsonObject();
            request.addProperty("sdp", encode(offer.toString()));
            JsonObject server = JsonParser.parseString(decode(JsonParser.parseString(post("/tcr/sdp", token,
                    encode(request.toString()))).getAsJsonObject().getAsJsonObject("data").get("sdp").getAsString()))
                    .getAsJsonObject();
            JsonObject remote = new JsonObject();
            remote.add("sdp", server.get("sdp"));
            JsonObject answer = new JsonObject();
            answer.addProperty("errcode", 0);
            answer.add("remotesdp", remote);
            return answer.toString();
        });
        // setup() takes the activity through create, start and resume, so the render view that
        // startGame adds to the container is laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        SessionConfig config = new SessionConfig();
        // playUrl chooses the route: with jetson false it is baseUrl plus "/tcr/sdp".
        config.sessionInfo = "{\"sid\":" + SID + ",\"playUrl\":\"" + backend.baseUrl() + (jetson ? "/tcr/jetson" : "/tcr/sdp") + "\",\"playType\":2,"
                + "\"appInfo\":{\"platformType\":\"" + platformType + "\"}}";
        config.baseUrl = backend.baseUrl();
        config.token = "ticket-1";
        // This is the port whose "connected 7000" event the constructor waits for below.
        config.dataChannelPort = 7000;
        config.stateListener = listener;
        PlaySdk.getInstance().startGame(activity, container, config);
        waitFor(() -> events.contains("connected 7000"));
        // startGame adds the render view as the container's first child, and the session is read
        // from that view.
        view = (TcrRenderViewImpl) container.getChildAt(0);
        session = view.frameHandler.session;
        // the surface of the render view comes (Robolectric makes none), so frames are shown and size the viewport
        SurfaceView surface = (SurfaceView) view.mRenderView;
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The viewport is set only once frames are shown on the surface, so this waits until
        // rendering is running.
        waitFor(() -> ViewPort.getInstance().viewPort != null);
    }

    /**
     * Calls the backend from inside a route handler with the caller's token; HttpURLConnection's
     * getInputStream throws on an error status, which makes that route fail.
     */
    private String post(String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-Token", token);
        c.getOutputStream().write(body.getBytes(UTF_8));
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /**
     * java.util.Base64 rather than android.util.Base64, as used in the route handlers; the encoder
     * adds no line breaks.
     */
    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), UTF_8);
    }

    void close() throws Exception {
        PlaySdk.getInstance().stopGame();
        // The backend stays up until event 100012, so the stop still has a backend to reach.
        waitFor(() -> events.contains("event 100012"));
        backend.stop();
        cloud.close();
    }

    /**
     * Counts the recorded events that start with prefix, such as "event 100008".
     */
    long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    /** The payloads the cloud end got on a label, in order. */
    List<String> got(String label) {
        // Matching on the label plus a space keeps, for example, "hb" from also matching a label
        // that starts with "hb"; "ack {…}" comes out as "{…}".
        return cloud.received.stream().filter(l -> l.startsWith(label + " "))
                .map(l -> l.substring(label.length() + 1)).collect(Collectors.toList());
    }

    /** TestWait.waitFor with the ten seconds the TCR tests allow. */
    static void waitFor(BooleanSupplier condition) {
        TestWait.waitFor(10, condition);
    }
}
