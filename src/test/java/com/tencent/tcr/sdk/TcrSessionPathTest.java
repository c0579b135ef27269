/*
 * Covers SDK init at app start through TcrManager, and init on a fresh TcrSdk made by reflection,
 * where a failed init with a bad plugin path is followed by a successful one. The log file test
 * writes a line and polls the file writer's current file until the line appears. The session test
 * uses TcrTestSession for the full connect and checks the SDP request, a custom channel round
 * trip, heartbeats, seq-matched replies versus pushes, stats rounds and a single end event on
 * close. The last test checks that start() rejects server session strings that are not Base64 or
 * whose code is not zero, without ever reaching STATE_CONNECTED.
 */
package com.tencent.tcr.sdk;

import static com.tencent.tcr.sdk.TcrTestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.util.Base64;

import com.alralor.yeeha.InitCallback;
import com.pelnevia.m1.sdk.TcrManager;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.Logger;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionConfig;
import com.tencent.tcr.sdk.api.data.MultiUserSeatInfo;
import com.tencent.tcr.sdk.api.data.StatsInfo;
import com.tencent.tcr.sdk.hide.LogFileWriter;
import com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin;
import com.tencent.tcr.sdk.plugin.impl.TcrSessionImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The TCR path: the SDK's init at app start, and a session as TcrManager drives it, with the backend stand-in
 * (SDP exchange, heartbeat, cloud end of the data channels) on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionPathTest {
    @Test
    public void initCompletesWithTheLocalPluginAndLogsToItsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as PlaySdk.init does at app start; a repeated init reports the same success
        new TcrManager(app, null, new InitCallback());
        assertTrue(ShadowLog.getLogsForTag("YeehaApplication").stream()
                .anyMatch(l -> l.msg.equals("XYPlayer Init success")));
        assertNotNull(TcrSdkPlugin.getRequestQueue());

        // External storage is reported as mounted before the line is logged and flushed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The logger adds "[TCR]" in front of the tag, so the tag "TcrSessionPathTest" shows up in
        // the file as "[TCR]TcrSessionPathTest line for the file".
        LogUtils.info("TcrSessionPathTest", "line for the file");
        Logger.flush();
        LogFileWriter writer = LogFileWriter.LogWriterHolder.instance;
        // Polls until the writer has a current file that contains the line; a missing or
        // unreadable file counts as not yet.
        waitFor(() -> {
            File file = writer.currentFile;
            try {
                return file != null && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .contains("[TCR]TcrSessionPathTest line for the file");
            } catch (Exception e) {
                return false;
            }
        });
        // Log files live in a directory named "tcrlogs".
        assertEquals("tcrlogs", writer.currentFile.getParentFile().getName());
    }

    @Test
    public void initRunsAgainAfterAFailedOne() throws Exception {
        // a TcrSdk not yet initialized, as at app start
        Constructor<TcrSdk> constructor = TcrSdk.class.getDeclaredConstructor();
        // The private constructor gives a TcrSdk that no earlier test has initialized, unlike
        // getInstance().
        constructor.setAccessible(true);
        TcrSdk sdk = constructor.newInstance();
        List<Object> got = new CopyOnWriteArrayList<>();
        AsyncCallback<Void> callback = new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                got.add("ok");
            }

            @Override
            public void onFailure(int code, String msg) {
                got.add(code);
            }
        };
        // A plugin path that does not exist fails the init with 103001.
        sdk.init(RuntimeEnvironment.getApplication(), "/no/such/plugin", callback);
        waitFor(() -> !got.isEmpty());
        // The second init uses a null path and its success is already in got when the assertion
        // runs, without a wait, which shows that a failed init does not block the next one.
        sdk.init(RuntimeEnvironment.getApplication(), null, callback);
        assertEquals(Arrays.asList(103001, "ok"), got);
    }

    @Test
    public void sessionConnectsAnswersItsCallsReportsStatsAndCloses() throws Exception {
        // the session and its render view (a TcrRenderViewImpl); the local offer goes to playUrl, the answer
        // connects, and TcrManager's custom channel opens through the cloud end
        TcrTestSession s = new TcrTestSession("android", false);
        try {
            // 100006 is one of the events the app's StateListener records during the connect.
            assertTrue(s.events.contains("event 100006"));
            // The SDP request body is Base64; once decoded, its JSON has to hold "sdpType":3.
            assertTrue(s.backend.requests.stream().anyMatch(r -> r.path.equals("/tcr/sdp") && new String(
                    Base64.decode(r.body, Base64.DEFAULT), StandardCharsets.UTF_8).contains("\"sdpType\":3")));
            // the custom channel carries messages both ways
            TcrSessionImpl session = s.session;
            // 7000 is the port from the session config, which is already connected; the reply
            // comes back to the app's listener as "message 7000 ping".
            session.createCustomDataChannel(7000, null).send(ByteBuffer.wrap("ping".getBytes(StandardCharsets.UTF_8)));
            waitFor(() -> s.events.contains("message 7000 ping"));
            // The heartbeat path carries the session id, so with SID 77 it is
            // "/session/heartbeat/77".
            waitFor(() -> s.backend.requests.stream()
                    .anyMatch(r -> r.path.equals("/session/heartbeat/" + TcrTestSession.SID)));

            // a reply is matched to its request by seq; one to a request without a listener is a push
            List<Object> got = new CopyOnWriteArrayList<>();
            // The observer keeps the data of every event, so pushes such as seat info and stats
            // land in got next to the callback's result.
            session.addObserver((event, data) -> got.add(data));
            session.checkKeyboardCapsLock(new AsyncCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    got.add(result);
                }

                @Override
                public void onFailure(int code, String msg) {
                    got.add(code);
                }
            });
            // syncRoomInfo has no callback, so its reply reaches the observer as a pushed
            // MultiUserSeatInfo.
            session.syncRoomInfo();
            waitFor(() -> got.stream().anyMatch(o -> o instanceof MultiUserSeatInfo));
            waitFor(() -> got.stream().anyMatch(o -> String.valueOf(o).contains("capslock_state")));
            MultiUserSeatInfo seats = (MultiUserSeatInfo) got.stream().filter(o -> o instanceof MultiUserSeatInfo)
                    .findFirst().get();
            // The first player's userID is the token "ticket-1" from the session config.
            assertEquals("ticket-1", seats.players.get(0).userID);

            // stats of the frames received, each with a heartbeat on "hb" whose reply gives the token
            long first = s.count("event 100008");
            waitFor(() -> s.count("event 100008") >= first + 2);
            // reduce keeps the last element, which gives the latest StatsInfo.
            StatsInfo stats = (StatsInfo) got.stream().filter(o -> o instanceof StatsInfo).reduce((a, b) -> b).get();
            assertTrue(stats.fps > 0);
            // The heartbeat messages on "hb" that start with a timestamp field are counted; two
            // show that the loop keeps running.
            waitFor(() -> s.got("hb").stream().filter(m -> m.startsWith("{\"timestamp\"")).count() >= 2);
            // The token comes from a heartbeat reply and starts with "tok-".
            assertTrue(session.token.startsWith("tok-"));
        } finally {
            // stops the game and waits for its end
            s.close();
        }
        // close() already waited for 100012, so exactly one means the end was reported once.
        assertEquals(1, s.count("event 100012"));
    }

    @Test
    public void startRefusesAServerSessionThatIsNotBase64OrNotCodeZero() {
        List<TcrSession.Event> seen = new CopyOnWriteArrayList<>();
        TcrSessionConfig config = TcrSessionConfig.builder().observer((event, data) -> seen.add(event)).build();
        TcrSession session = TcrSdk.getInstance().createTcrSession(config);
        // start is called only after STATE_INITED, so the rejection comes from the argument and
        // not from the session state.
        waitFor(() -> seen.contains(TcrSession.Event.STATE_INITED));

        // The input fails Base64 decoding and is rejected.
        assertFalse(session.start("not base64!"));
        String codeOne = "{\"code\":1,\"sdp\":\"v=0\"}";
        // The input is valid Base64 JSON, but its code is 1, so it is rejected as well.
        assertFalse(session.start(Base64.encodeToString(codeOne.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        session.release();
        // After release the last event is STATE_CLOSED, and no connect came before it.
        assertEquals(TcrSession.Event.STATE_CLOSED, seen.get(seen.size() - 1));
        assertFalse(seen.contains(TcrSession.Event.STATE_CONNECTED));
    }
}
