/*
 * Stand-in for the cloud-game backend (a game's server); not a rebuild of it. An HTTP server on 127.0.0.1 at a
 * port chosen at run time, answering the calls of SessionRequester, TcrManager and EventReporter from what each
 * request holds, and printing a line for each one (path, X-Token, answer). The app reaches it only through the
 * addresses the Flutter side passes (envAddress, playUrl and the session info).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class CloudBackend {

    /** Answers one request; the path is the whole request path, the token the X-Token header. */
    public interface Route {
        String answer(String path, String token, String body) throws Exception;
    }

    /** One request the backend answered. */
    public static final class Request {
        public final String path;
        public final String token;
        public final String body;

        Request(String path, String token, String body) {
            this.path = path;
            this.token = token;
            this.body = body;
        }
    }

    /** Routes by path prefix, longest prefix first. */
    private final Map<String, Route> routes = new ConcurrentSkipListMap<>((a, b) ->
            a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private CloudBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static CloudBackend start() throws IOException {
        return new CloudBackend();
    }

    /** "http://127.0.0.1:port", the address the Flutter side passes on. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("X-Token");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = null;
        int status = 404;
        try {
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    answer = e.getValue().answer(path, token, body);
                    status = 200;
                    break;
                }
            }
        } catch (Exception e) {
            answer = String.valueOf(e);
            status = 500;
        }
        requests.add(new Request(path, token, body));
        System.out.println("[backend] " + path + " X-Token=" + token + " -> " + status + " " + answer);
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
