/*
 * Keeps a rolling log of app events and sends bug reports to the API: manual reports from the user
 * and automatic technical reports triggered by API failures. record stores events in memory, and
 * context() copies device details and those events into each report body. api takes the same
 * arguments as ApiClient.DiagnosticListener.onApiEvent and turns server, network and parse
 * failures into automatic reports, limited to one per type and endpoint per minute. Manual reports
 * that cannot be sent are stored in a small SharedPreferences queue that flush() resends;
 * automatic ones are dropped. The event log, cooldown map and queue are guarded by the instance
 * lock.
 */
package fr.velsaria.rpg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BugReporter {
    public interface ScreenProvider { String screen(); }
    public interface TokenProvider { String token(); }
    public interface Result { void complete(boolean sent, String reference, String error); }

    private static final String PREFS = "elyndra_bug_reports";
    private static final String QUEUE = "safe_offline_queue";
    /**
     * Beyond 36 events the oldest are dropped.
     */
    private static final int MAX_EVENTS = 36;
    /**
     * When the queue is full, the oldest stored report makes room for the new one.
     */
    private static final int MAX_QUEUE = 8;
    private static final long AUTO_COOLDOWN_MS = 60_000L;

    private final Context context;
    private final TokenProvider tokenProvider;
    private final ScreenProvider screenProvider;
    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();
    /**
     * Maps a "type:endpoint" key to the time in milliseconds of its last automatic report.
     */
    private final Map<String, Long> automaticCooldown = new HashMap<>();

    public BugReporter(Context context, TokenProvider tokenProvider, ScreenProvider screenProvider) {
        this.context = context.getApplicationContext();
        this.tokenProvider = tokenProvider;
        this.screenProvider = screenProvider;
        // Calls screenProvider during construction, so it must already answer here.
        record("APP_STARTED", null, null, 0, null);
    }

    /**
     * Null becomes "", control characters become spaces, then the result is trimmed and cut to
     * max; e.g. text("  a\nb ", 2) gives "a ".
     */
    private static String text(Object value, int max) {
        String raw = String.valueOf(value == null ? "" : value).replaceAll("[\\p{Cntrl}]", " ").trim();
        return raw.substring(0, Math.min(max, raw.length()));
    }
    /**
     * Truncates to 180 characters, replaces UUID-shaped runs with {id} and drops any query string,
     * so "/v1/players/<uuid>?x=1" becomes "/v1/players/{id}".
     */
    private static String endpoint(String raw) {
        String value = text(raw, 180);
        value = value.replaceAll("[0-9a-fA-F]{8}-[0-9a-fA-F-]{27,}", "{id}");
        return value.split("\\?")[0];
    }

    /**
     * Any exception, including one from screenProvider, is swallowed so logging never disturbs the
     * caller.
     */
    public synchronized void record(String type, String endpoint, String requestId, int status, String errorCode) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", text(type, 100));
            event.put("screen", text(screenProvider.screen(), 100));
            event.put("at", System.currentTimeMillis());
            if (endpoint != null) event.put("endpoint", endpoint(endpoint));
            if (requestId != null) event.put("requestId", text(requestId, 80));
            // Status 0, as used for network failures, is left out of the event.
            if (status > 0) event.put("httpStatus", status);
            if (errorCode != null) event.put("code", text(errorCode, 100));
            events.addLast(event);
            while (events.size() > MAX_EVENTS) events.removeFirst();
        } catch (Exception ignored) { }
    }

    /**
     * The screen name goes into the endpoint field, so it is also normalised by endpoint().
     */
    public void screenOpened(String screen) { record("SCREEN_OPENED", screen, null, 0, null); }
    /**
     * The action name is stored in the code field.
     */
    public void action(String name) { record("ACTION", null, null, 0, text(name, 100)); }
    public void api(String method, String path, String requestId, int status, String code) {
        record(status >= 500 ? "API_SERVER_ERROR" : "API", path, requestId, status, code);
        // Bug-report endpoints are logged but never trigger automatic reports, so a failing upload
        // cannot cause further uploads.
        if (path != null && path.startsWith("/v1/bugs/")) return;
        // E.g. a 503 with a non-JSON body has code "HTTP_503" and produces type "API_HTTP_503".
        if (status >= 500 || "NETWORK_IO_FAILURE".equals(code) || "API_PARSE_FAILURE".equals(code)) {
            automatic("API_" + code, path, requestId, status, code);
        }
    }

    /**
     * Returns an empty object on any error so a report is still sent; events are copied under the
     * lock so record cannot change the deque during iteration.
     */
    private JSONObject context() {
        try {
            JSONObject context = new JSONObject();
            context.put("appVersion", BuildConfig.VERSION_NAME);
            context.put("appBuild", String.valueOf(BuildConfig.VERSION_CODE));
            context.put("androidVersion", Build.VERSION.RELEASE);
            context.put("manufacturer", text(Build.MANUFACTURER, 80));
            context.put("model", text(Build.MODEL, 120));
            context.put("screen", text(screenProvider.screen(), 100));
            JSONArray recent = new JSONArray();
            synchronized (this) { for (JSONObject event : events) recent.put(event); }
            context.put("recentEvents", recent);
            return context;
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * result may be called on ApiClient's background thread.
     */
    public void submitManual(String description, String category, Result result) {
        try {
            JSONObject body = context();
            String clientId = UUID.randomUUID().toString();
            body.put("description", text(description, 4000));
            body.put("category", text(category, 48));
            body.put("clientReportId", clientId);
            send("/v1/bugs/reports", body, false, result);
        } catch (Exception e) { result.complete(false, null, "Impossible de préparer le rapport."); }
    }

    private void automatic(String type, String endpoint, String requestId, int status, String code) {
        // The key uses the normalised endpoint, so requests differing only by id or query share
        // one cooldown.
        String key = type + ":" + endpoint(endpoint); long now = System.currentTimeMillis();
        synchronized (this) {
            // Check and update under one lock so two simultaneous failures cannot both pass.
            Long last = automaticCooldown.get(key); if (last != null && now - last < AUTO_COOLDOWN_MS) return;
            // The time is stored before sending, so a failed send still starts the 60-second
            // cooldown.
            automaticCooldown.put(key, now);
        }
        try {
            JSONObject body = context(); body.put("clientReportId", UUID.randomUUID().toString());
            body.put("errorType", text(type, 100)); body.put("module", "ANDROID_API_CLIENT");
            body.put("endpoint", endpoint(endpoint)); body.put("requestId", text(requestId, 80));
            body.put("httpStatus", status); body.put("errorCode", text(code, 100));
            send("/v1/bugs/technical", body, true, null);
        } catch (Exception ignored) { }
    }

    private void send(String path, JSONObject body, boolean automatic, Result result) {
        String token = tokenProvider.token();
        // Without a token, manual reports are queued for later and automatic ones are discarded.
        if (token == null || token.isEmpty()) { if (!automatic) queue(path, body); if (result != null) result.complete(false, null, "Connexion requise pour envoyer le rapport."); return; }
        ApiClient.post(path, token, body, new ApiClient.Callback() {
            // reference is "" when the response has none.
            @Override public void success(JSONObject response) { if (result != null) result.complete(true, response.optString("reference"), null); }
            @Override public void failure(String message) {
                // Any failure re-queues a manual report, whether network or HTTP error.
                if (!automatic) queue(path, body);
                if (result != null) result.complete(false, null, "Impossible d’envoyer le rapport pour le moment. Il sera retenté lorsque le réseau reviendra.");
            }
        });
    }

    private synchronized void queue(String path, JSONObject body) {
        try {
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Drops the oldest entries until fewer than 8 remain, so with 8 stored, 7 are kept
            // plus the new one; if the stored text cannot be parsed nothing is written.
            JSONArray old = new JSONArray(p.getString(QUEUE, "[]")); while (old.length() >= MAX_QUEUE) { JSONArray shifted = new JSONArray(); for (int i = 1; i < old.length(); i++) shifted.put(old.get(i)); old = shifted; }
            JSONObject item = new JSONObject(); item.put("path", path); item.put("body", body); old.put(item);
            p.edit().putString(QUEUE, old.toString()).apply();
        } catch (Exception ignored) { }
    }

    /** Vide la file locale, puis renvoie les rapports qui y étaient en attente. */
    public void flush() {
        try {
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray old = new JSONArray(p.getString(QUEUE, "[]")); if (old.length() == 0) return;
            // The queue is removed before resending; reports that fail again are re-queued by
            // send, so each stays stored only once.
            p.edit().remove(QUEUE).apply();
            // Entries that are not JSON objects are skipped.
            for (int i = 0; i < old.length(); i++) { JSONObject item = old.optJSONObject(i); if (item != null) send(item.optString("path"), item.optJSONObject("body"), false, null); }
        } catch (Exception ignored) { }
    }
}
