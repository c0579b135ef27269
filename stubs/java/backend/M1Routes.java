/*
 * Part of the stand-in for the cloud-game backend (see CloudBackend): the session calls of the M1 path
 * (apply, query, reconnect, close), the quality events and the M1 SDP exchange, answered from what each
 * request holds in the shape ApiUtils reads ({"code", "msg", "data"}). Not a game server: no container
 * runs and no media is sent.
 * - Every call needs an X-Token; without one it is answered with code 103401 (token expired).
 * - apply gives a new sid in "preparing"; a query of it reports "in-service" from the READY_AFTER-th query
 *   on, with the session info (playUrl = <base>/m1/sdp/<sid>, playType 1). An apply whose appSpec.appId
 *   is below 0 names a game no container can run: that session stays "preparing" for good.
 * - A sid the backend did not apply (handed in with the session info) is taken as in service; a closed
 *   one is "finished". reconnect answers like a query that finds the session ready.
 * - /m1/sdp: sdpType 1 (the client asks for the offer) is answered with an SDP offer of the cloud end
 *   for that sid; sdpType 2 (the client's answer) is checked to be SDP and recorded in answers.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class M1Routes {
    public static final int READY_AFTER = 2;

    /** One session the backend knows. */
    private static final class Session {
        final long sid;
        String uid = "";
        long tid;
        String devId = "";
        long appId;
        long containerId;
        boolean neverReady;
        boolean closed;
        int queries;

        Session(long sid) {
            this.sid = sid;
        }
    }

    private final String baseUrl;
    private final AtomicLong nextSid = new AtomicLong(1000);
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    /** The answer SDPs the clients sent back (sdpType 2), by sid. */
    public final Map<Long, String> answers = new ConcurrentHashMap<>();

    private M1Routes(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static M1Routes install(CloudBackend backend) {
        M1Routes routes = new M1Routes(backend.baseUrl());
        backend.route("/session/apply", (path, token, body) -> routes.authorized(token, () -> routes.apply(body)));
        backend.route("/session/query", (path, token, body) -> routes.authorized(token, () -> routes.query(body, false)));
        backend.route("/session/reconnect", (path, token, body) -> routes.authorized(token, () -> routes.query(body, true)));
        backend.route("/session/close", (path, token, body) -> routes.authorized(token, () -> routes.close(body)));
        backend.route("/event/report", (path, token, body) -> routes.authorized(token, () -> routes.event(body)));
        backend.route("/m1/sdp", (path, token, body) -> routes.authorized(token, () -> routes.sdp(path, body)));
        return routes;
    }

    private interface Answer {
        String get() throws Exception;
    }

    private String authorized(String token, Answer answer) throws Exception {
        return token == null || token.isEmpty() ? reply(103401, "token expired", null) : answer.get();
    }

    private static String reply(int code, String msg, JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        if (data != null) {
            json.add("data", data);
        }
        return json.toString();
    }

    private static JsonObject object(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : new JsonObject();
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static long number(JsonObject json, String key) {
        try {
            return json.get(key).getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private String apply(String body) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject sessionSpec = object(request, "sessionSpec");
        Session session = new Session(nextSid.getAndIncrement());
        session.uid = text(sessionSpec, "uid");
        session.tid = number(sessionSpec, "tid");
        session.devId = text(object(request, "termSpec"), "devId");
        session.appId = number(object(request, "appSpec"), "appId");
        session.containerId = number(object(request, "containerSpec"), "containerId");
        session.neverReady = session.appId < 0;
        sessions.put(session.sid, session);
        return reply(0, "ok", status(session, "preparing"));
    }

    /** A query, or a reconnect (which finds a known session ready at once). */
    private String query(String body, boolean reconnect) {
        long sid = number(JsonParser.parseString(body).getAsJsonObject(), "sid");
        if (sid <= 0) {
            return reply(100400, "no sid", null);
        }
        Session session = sessions.computeIfAbsent(sid, id -> {
            Session handedIn = new Session(id);
            handedIn.queries = READY_AFTER;
            return handedIn;
        });
        if (session.closed) {
            return reply(0, "ok", status(session, "finished"));
        }
        session.queries++;
        if (session.neverReady || (!reconnect && session.queries < READY_AFTER)) {
            return reply(0, "ok", status(session, "preparing"));
        }
        JsonObject data = status(session, "in-service");
        data.add("sessionInfo", sessionInfo(session));
        return reply(0, "ok", data);
    }

    private String close(String body) {
        long sid = number(JsonParser.parseString(body).getAsJsonObject(), "sid");
        Session session = sessions.computeIfAbsent(sid, Session::new);
        session.closed = true;
        return reply(0, "ok", status(session, "finished"));
    }

    private String event(String body) {
        JsonObject event = JsonParser.parseString(body).getAsJsonObject();
        if (!event.has("evtType")) {
            return reply(100400, "no evtType", null);
        }
        return reply(0, "ok", null);
    }

    private static JsonObject status(Session session, String applyStatus) {
        JsonObject data = new JsonObject();
        data.addProperty("sid", session.sid);
        data.addProperty("applyStatus", applyStatus);
        return data;
    }

    private JsonObject sessionInfo(Session session) {
        JsonObject info = new JsonObject();
        info.addProperty("sid", session.sid);
        info.addProperty("playUrl", baseUrl + "/m1/sdp/" + session.sid);
        info.addProperty("playToken", "play-" + session.sid);
        info.addProperty("playType", 1);
        info.addProperty("uid", session.uid);
        info.addProperty("tid", session.tid);
        info.addProperty("devId", session.devId);
        JsonObject appInfo = new JsonObject();
        appInfo.addProperty("appId", session.appId);
        appInfo.addProperty("supportDevices", "");
        appInfo.addProperty("platformType", "android");
        info.add("appInfo", appInfo);
        JsonObject containerInfo = new JsonObject();
        containerInfo.addProperty("containerId", session.containerId > 0 ? session.containerId : session.sid);
        info.add("containerInfo", containerInfo);
        return info;
    }

    /** The body is the Base64 (with line breaks) of {"sdp", "sdpType", ...}; the sid ends the path. */
    private String sdp(String path, String body) {
        String json = new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
        String tail = path.substring("/m1/sdp".length()).replace("/", "");
        long sid = tail.matches("\\d+") ? Long.parseLong(tail) : 0;
        long sdpType = number(request, "sdpType");
        if (sdpType == 1) {
            JsonObject data = new JsonObject();
            data.addProperty("sdp", offer(sid));
            return reply(0, "ok", data);
        }
        String sdp = text(request, "sdp");
        if (sdpType == 2 && sdp.startsWith("v=0") && sdp.contains("\nm=")) {
            answers.put(sid, sdp);
            return reply(0, "ok", null);
        }
        return reply(100400, "bad sdp of type " + sdpType, null);
    }

    /** What the cloud end sends: H.264 or H.265 video, Opus audio, and a data channel. */
    private static String offer(long sid) {
        return "v=0\r\n"
                + "o=cloud " + sid + " 1 IN IP4 127.0.0.1\r\n"
                + "s=m1-" + sid + "\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE video audio data\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 102 106\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "a=mid:video\r\n"
                + "a=sendonly\r\n"
                + "a=rtpmap:102 H264/90000\r\n"
                + "a=rtpmap:106 H265/90000\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "a=mid:audio\r\n"
                + "a=sendonly\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "a=mid:data\r\n"
                + "a=sctp-port:5000\r\n";
    }
}
