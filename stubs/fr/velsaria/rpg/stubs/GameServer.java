package fr.velsaria.rpg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server: an HTTP server on 127.0.0.1 with the bug endpoints that the app
 * calls, POST /v1/bugs/reports and /v1/bugs/technical. A report needs "Authorization: Bearer ...";
 * it is kept and answered with a generated reference. X-Request-ID is echoed, and errors carry the
 * body {"error":{"code":...,"message":...}}. start() points the velsaria.api.base.url setting, which
 * BuildConfig.API_BASE_URL reads, at this server; a later start() takes the same port again.
 */
public final class GameServer {
    public static final String SETTING = "velsaria.api.base.url";

    public record Report(String path, String token, String reference, JSONObject body) { }

    public final List<Report> reports = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final HttpServer http;

    private GameServer(HttpServer http) { this.http = http; }

    public static GameServer start() throws IOException {
        String base = System.getProperty(SETTING);
        int port = base == null ? 0 : URI.create(base).getPort();
        GameServer server = new GameServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        server.http.createContext("/", server::handle);
        server.http.start();
        System.setProperty(SETTING, "http://127.0.0.1:" + server.http.getAddress().getPort());
        return server;
    }

    public void stop() { http.stop(0); }

    /** A test's own call: the path answers this status and body from now on, with no X-Request-ID, to stand for an outage. */
    public void answer(String path, int status, String body) { answers.put(path, new String[] { String.valueOf(status), body }); }

    private static String error(String code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String requestId = exchange.getRequestHeaders().getFirst("X-Request-ID");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] answer = answers.get(path);
            if (requestId != null && answer == null) exchange.getResponseHeaders().set("X-Request-ID", requestId);
            if (answer != null) {
                reply(exchange, Integer.parseInt(answer[0]), answer[1]);
            } else if (!"POST".equals(exchange.getRequestMethod()) || !path.matches("/v1/bugs/(reports|technical)")) {
                reply(exchange, 404, error("NOT_FOUND", "Cette route n'existe pas."));
            } else if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
                reply(exchange, 401, error("AUTH_REQUIRED", "Connexion requise."));
            } else {
                Report report = new Report(path, authorization.substring(7), "BUG-" + UUID.randomUUID().toString().substring(0, 8), new JSONObject(body));
                reports.add(report);
                reply(exchange, 201, new JSONObject().put("reference", report.reference()).put("requestId", requestId).toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
