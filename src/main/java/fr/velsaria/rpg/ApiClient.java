/*
 * Sends JSON HTTP requests to relative API paths and reports each outcome to the caller's callback
 * and to an optional diagnostic listener. post and get both go through request, which queues the
 * work on one shared background thread, so requests run one at a time in the order they were
 * submitted. Each request gets a fresh UUID, sent as X-Request-ID, and the listener receives the
 * method, path, request id, status and a short error code. Callbacks run on that background
 * thread, not on the calling thread.
 */
package fr.velsaria.rpg;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ApiClient {
    /**
     * failure always receives a ready-to-show French message, never a raw exception.
     */
    public interface Callback { void success(JSONObject body); void failure(String message); }

    public interface DiagnosticListener {
        void onApiEvent(String method, String path, String requestId, int httpStatus, String errorCode);
    }

    /**
     * A single thread serialises every request, so a slow call delays all later ones.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * volatile so a listener set from another thread is seen by the executor thread.
     */
    private static volatile DiagnosticListener diagnosticListener;

    private ApiClient() { }

    public static void post(String path, String token, JSONObject body, Callback callback) { request("POST", path, token, body, callback); }
    public static void get(String path, String token, Callback callback) { request("GET", path, token, null, callback); }
    public static void setDiagnosticListener(DiagnosticListener listener) { diagnosticListener = listener; }

    private static void diagnostic(String method, String path, String requestId, int status, String code) {
        // Read once into a local so that a concurrent reset to null between the check and the call
        // cannot cause a NullPointerException.
        DiagnosticListener listener = diagnosticListener;
        if (listener != null) listener.onApiEvent(method, path, requestId, status, code);
    }

    /** Endpoint API officiel : seul un chemin relatif est accepté, jamais une URL complète. */
    public static String absoluteUrl(String path) {
        // For example "/v1/bugs/reports" is accepted, while "v1/x" or a full URL throws; inside
        // request that exception reaches the outer catch and is reported as NETWORK_IO_FAILURE.
        if (path == null || !path.startsWith("/")) throw new IllegalArgumentException("Relative API path required");
        return BuildConfig.API_BASE_URL + path;
    }

    private static void request(String method, String path, String token, JSONObject body, Callback callback) {
        io.execute(() -> {
            String requestId = UUID.randomUUID().toString();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(absoluteUrl(path)).openConnection();
                // Both timeouts are 15 seconds; a timeout exception also ends in the outer catch
                // with status 0.
                c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(15000);
                c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("X-Request-ID", requestId);
                // With a null token no Authorization header is sent at all.
                if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                    // The body must be written before getResponseCode, which is what actually
                    // sends the request.
                    try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                }
                int status = c.getResponseCode();
                // Statuses below 400 (including 3xx) read the normal stream, and 400 and above
                // read the error stream, which may be null.
                InputStream stream = status < 400 ? c.getInputStream() : c.getErrorStream();
                StringBuilder sb = new StringBuilder(); String line;
                // An error with an empty body has no error stream: it reads as an empty body. The
                // stream is closed once read, so the connection is released.
                if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
                // Only 2xx counts as success; a 3xx response falls through to the error path with
                // code "HTTP_3xx".
                if (status >= 200 && status < 300) {
                    try {
                        JSONObject response = new JSONObject(sb.toString());
                        // The body's requestId wins, then the response header; an empty or missing
                        // value falls back to the local id on the next line.
                        String responseRequestId = response.optString("requestId", c.getHeaderField("X-Request-ID"));
                        // Identifiant renvoyé par le serveur, sinon celui généré localement.
                        diagnostic(method, path, responseRequestId == null || responseRequestId.isEmpty() ? requestId : responseRequestId, status, "OK");
                        callback.success(response);
                    } catch (Exception parse) {
                        // Payload malformé = échec clair, jamais succès vide.
                        diagnostic(method, path, requestId, status, "API_PARSE_FAILURE");
                        callback.failure("Le royaume a renvoyé une réponse illisible. Réessayez dans un instant.");
                    }
                    // Stops here so the error handling below never runs for a 2xx.
                    return;
                }
                // Defaults used when the error body is not JSON or lacks fields, e.g. a 404 with
                // an HTML body yields code "HTTP_404" and the generic message.
                String message = "Le serveur a refusé cette action."; String errorCode = "HTTP_" + status;
                try {
                    JSONObject errorBody = new JSONObject(sb.toString());
                    JSONObject error = errorBody.optJSONObject("error");
                    if (error != null) {
                        // Two error shapes are read: a nested "error" object with message and
                        // code, or a top-level "message", which keeps the HTTP_status code.
                        message = error.optString("message", message);
                        errorCode = error.optString("code", errorCode);
                    } else message = errorBody.optString("message", message);
                } catch (Exception ignored) { }
                diagnostic(method, path, requestId, status, errorCode);
                callback.failure(message);
            } catch (Exception e) {
                // Status 0 marks that no HTTP status was obtained.
                diagnostic(method, path, requestId, 0, "NETWORK_IO_FAILURE");
                callback.failure("Connexion au serveur impossible. Vérifiez votre réseau.");
            }
        });
    }
}
