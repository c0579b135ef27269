/*
 * Stand-in for the cloud-game backend (a game's server), its TCR part: the SDP exchange that TcrManager posts to
 * playUrl (/tcr/sdp) and the session heartbeat (/session/heartbeat/<sid>). The answer SDP is made from the offer
 * and names, in its candidate line, the cloud end of the data channels (TcrCloudEnd) on this machine.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public final class TcrRoutes {

    private final TcrCloudEnd cloudEnd;
    private final AtomicInteger sessions = new AtomicInteger();

    private TcrRoutes(TcrCloudEnd cloudEnd) {
        this.cloudEnd = cloudEnd;
    }

    /** Opens the cloud end and answers /tcr/sdp and /session/heartbeat/ on the backend; gives the cloud end. */
    public static TcrCloudEnd install(CloudBackend backend) throws IOException {
        TcrRoutes routes = new TcrRoutes(new TcrCloudEnd());
        backend.route("/tcr/sdp", (path, token, body) -> routes.sdp(token, body));
        backend.route("/session/heartbeat/", (path, token, body) -> routes.heartbeat(path, token));
        return routes.cloudEnd;
    }

    /**
     * The body is Base64 of {code, msg, playToken, sdp, sdpType}, its sdp Base64 of the client session
     * {type, sdp, ...}. The answer's data.sdp is Base64 of the server session: code 0 and the answer SDP.
     */
    private String sdp(String token, String body) {
        String offer;
        try {
            JsonObject request = JsonParser.parseString(decode(body)).getAsJsonObject();
            JsonObject clientSession = JsonParser.parseString(decode(request.get("sdp").getAsString()))
                    .getAsJsonObject();
            offer = clientSession.get("sdp").getAsString();
        } catch (RuntimeException e) {
            return reply(400, "bad sdp request: " + e.getMessage(), null);
        }
        if (!offer.startsWith("v=0")) {
            return reply(400, "no offer in the request", null);
        }
        String userId = token == null || token.isEmpty() ? "guest" : token;
        int n = sessions.incrementAndGet();
        JsonObject server = new JsonObject();
        server.addProperty("code", 0);
        server.addProperty("type", "answer");
        server.addProperty("sdp", cloudEnd.answer(offer));
        server.addProperty("plat", "android");
        server.addProperty("server_ip", "127.0.0.1");
        server.addProperty("server_port", String.valueOf(cloudEnd.port()));
        server.addProperty("user_id", userId);
        server.addProperty("request_id", "req-" + n);
        server.addProperty("game_id", "game-" + n);
        server.addProperty("region", "local");
        server.addProperty("instance_type", "stand-in");
        server.addProperty("server_version", "stand-in");
        JsonObject screen = new JsonObject();
        screen.addProperty("orientation", "landscape");
        screen.addProperty("screen_width", 1280);
        screen.addProperty("screen_height", 720);
        server.add("screen_config", screen);
        cloudEnd.userId = userId;
        String session = Base64.getEncoder().encodeToString(server.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject data = new JsonObject();
        data.addProperty("sdp", session);
        return reply(0, "ok", data);
    }

    /** 103401 for a heartbeat without a token or of a session id that is not one: nobody's session. */
    private String heartbeat(String path, String token) {
        String sid = path.substring(path.lastIndexOf('/') + 1);
        if (token == null || token.isEmpty() || !sid.matches("[1-9][0-9]*")) {
            return reply(103401, "session expired", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("sid", Long.parseLong(sid));
        return reply(0, "ok", data);
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String reply(int code, String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data);
        }
        return o.toString();
    }
}
