/*
 * Stand-in for the cloud-game backend (a game's server), its TCR part: the cloud end of the data channels. A TCP
 * server on 127.0.0.1 that the WebRTC engine stand-in connects to (frames as in org.twebrtc.PeerConnection: u16
 * label length, label, u8 binary flag, u32 payload length, payload). It answers what the session sends, from what
 * each message holds: heartbeats with a token (and the remote desktop's state on "km"), requests on "ack" by their
 * seq, the custom channels with an echo of what the app behind the port gets; and records and prints each message it
 * received as "label payload" (binary ones, and those of the binary "cg_publisher" channel, in hex).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TcrCloudEnd implements Closeable {

    /** "label payload" of each message received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** the user of the last session handed out, who sits in the seats */
    volatile String userId = "guest";
    private final ServerSocket server;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    TcrCloudEnd() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "tcr-cloud-end");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Closes the connections it serves: each client loses its transport, as when the network drops. */
    public void dropConnections() throws IOException {
        for (Socket socket : connections) {
            socket.close();
        }
    }

    /**
     * The answer to an offer: each media section answered in the opposite direction, the server's ICE and DTLS
     * role, and the candidate of this cloud end.
     */
    String answer(String offer) {
        StringBuilder sb = new StringBuilder();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=candidate") || line.startsWith("a=end-of-candidates") || line.isEmpty()) {
                continue;
            }
            if (line.startsWith("o=")) {
                line = "o=- " + port() + " 2 IN IP4 127.0.0.1";
            } else if (line.startsWith("a=setup:")) {
                line = "a=setup:active";
            } else if (line.equals("a=recvonly")) {
                line = "a=sendonly";
            } else if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            } else if (line.startsWith("a=ice-ufrag:")) {
                line = "a=ice-ufrag:cloud";
            } else if (line.startsWith("a=ice-pwd:")) {
                line = "a=ice-pwd:cloudendstandinpassword";
            }
            sb.append(line).append("\r\n");
            if (line.startsWith("m=")) {
                sb.append("a=candidate:1 1 tcp 2130706431 127.0.0.1 ").append(port()).append(" typ host\r\n");
            }
        }
        return sb.toString();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "tcr-cloud-end-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String token = "tok-" + socket.getPort();
        connections.add(socket);
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] label = new byte[in.readUnsignedShort()];
                in.readFully(label);
                boolean binary = in.readUnsignedByte() == 1;
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                String l = new String(label, StandardCharsets.UTF_8);
                String text = new String(payload, StandardCharsets.UTF_8);
                String got = l + " " + (binary || l.equals("cg_publisher") ? hex(payload) : text);
                received.add(got);
                System.out.println("[cloud] " + got);
                if (l.startsWith("custom_trans_")) {
                    send(out, l, binary, payload);
                } else if (l.equals("hb")) {
                    heartbeat(out, text, token);
                } else if (l.equals("ack")) {
                    request(out, text);
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what is not a frame
        } finally {
            connections.remove(socket);
        }
    }

    /**
     * A heartbeat is answered with the connection's token and its own timestamp, for the round trip, and the
     * remote desktop's state on "km": its screen, its load and a shown cursor.
     */
    private void heartbeat(DataOutputStream out, String text, String token) throws IOException {
        JsonObject hb = JsonParser.parseString(text).getAsJsonObject();
        if (!hb.has("timestamp")) {
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.add("timestamp", hb.get("timestamp"));
        send(out, "hb", false, reply.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject env = new JsonObject();
        env.addProperty("screen_width", 1280);
        env.addProperty("screen_height", 720);
        env.addProperty("cpu_usage", "10");
        env.addProperty("gpu_usage", "20");
        env.addProperty("cursor_showing", true);
        send(out, "km", false, env.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A request {seq, data:{type, ...}} is answered on "ack" with the same seq and a reply of its type. */
    private void request(DataOutputStream out, String text) throws IOException {
        JsonObject req = JsonParser.parseString(text).getAsJsonObject();
        JsonObject data = req.getAsJsonObject("data");
        String type = data.get("type").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("type", type);
        reply.addProperty("code", 0);
        switch (type) {
            case "udp_trans":
                reply.addProperty("type", "connect_resp");
                reply.add("label", data.get("label"));
                break;
            case "mic_status":
                reply.add("status", data.get("status"));
                reply.add("user_id", data.get("user_id"));
                reply.addProperty("code", seatCode(data, false));
                break;
            case "seat_change":
            case "submit_seat_change":
                reply.addProperty("code", seatCode(data, true));
                break;
            case "capslock_state":
                reply.addProperty("status", 0);
                break;
            case "sync_seats":
                JsonObject me = new JsonObject();
                me.addProperty("userID", userId);
                me.addProperty("seatIndex", 0);
                me.addProperty("micStatus", 0);
                JsonArray players = new JsonArray();
                players.add(me);
                reply.add("players", players);
                reply.add("viewers", new JsonArray());
                reply.addProperty("max_players", 1);
                reply.addProperty("player_left", 0);
                break;
            case "user_sdk_update":
                reply.addProperty("sdp", answer(data.get("sdp").getAsString()));
                break;
            default:
                for (String key : data.keySet()) {
                    JsonElement v = data.get(key);
                    if (!reply.has(key)) {
                        reply.add(key, v);
                    }
                }
                break;
        }
        JsonObject envelope = new JsonObject();
        envelope.add("seq", req.get("seq"));
        envelope.add("data", reply);
        send(out, "ack", false, envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The room has one seat, with the user of the session in it: 1004 names another user, 1001 a seat past the one.
     */
    private int seatCode(JsonObject data, boolean seat) {
        if (!data.has("user_id") || !userId.equals(data.get("user_id").getAsString())) {
            return 1004;
        }
        return seat && data.get("seat_index").getAsInt() > 0 ? 1001 : 0;
    }

    private static void send(DataOutputStream out, String label, boolean binary, byte[] payload) throws IOException {
        byte[] l = label.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeShort(l.length);
            out.write(l);
            out.writeByte(binary ? 1 : 0);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
