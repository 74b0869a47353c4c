/*
 * Tests ApiClient against the local GameServer. Each call joins two things into one string: the
 * callback's outcome, waited on for up to 20 seconds, and the diagnostic listener's entry, waited
 * on for up to 1 second. One assertEquals can then check the message the user sees together with
 * the method, path, HTTP status and code that the listener records. The listener is a static hook,
 * so setUp sets it and tearDown clears it before the next test.
 */
package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import fr.velsaria.rpg.stubs.GameServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private GameServer server;
    /**
     * Filled by the static listener and drained by one poll per call; calls here run one after
     * another, so each poll reads the entry of the call just made.
     */
    private final BlockingQueue<String> diagnostics = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        ApiClient.setDiagnosticListener((method, path, requestId, status, code) -> diagnostics.add(method + " " + path + " " + status + " " + code));
    }

    @After
    public void tearDown() {
        ApiClient.setDiagnosticListener(null);
        server.stop();
    }

    /** What the callback received, then what the listener received. */
    private String call(String path, String token, JSONObject body) throws InterruptedException {
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        ApiClient.Callback callback = new ApiClient.Callback() {
            // Only whether the reference starts with BUG- is kept, because GameServer makes up the
            // rest at random.
            @Override public void success(JSONObject response) { outcome.add("success " + response.optString("reference").startsWith("BUG-")); }
            @Override public void failure(String message) { outcome.add("failure " + message); }
        };
        // A null body selects GET, and any other body selects POST.
        if (body == null) ApiClient.get(path, token, callback); else ApiClient.post(path, token, body, callback);
        // A timeout leaves null in either half, so a missing callback or listener entry fails the
        // comparison instead of hanging the test.
        return outcome.poll(20, TimeUnit.SECONDS) + " | " + diagnostics.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void jsonSuccessReachesSuccessAndTheListenerWithTheBearerToken() throws Exception {
        assertEquals("success true | POST /v1/bugs/reports 201 OK", call("/v1/bugs/reports", "tok-1", new JSONObject().put("description", "x")));
        assertEquals("tok-1", server.reports.get(0).token());
    }

    @Test
    public void errorBodiesGiveTheirMessageAndCodeOrTheDefaults() throws Exception {
        // With no token GameServer answers 401 with its error body, and that body's message and
        // its AUTH_REQUIRED code both come through.
        assertEquals("failure Connexion requise. | POST /v1/bugs/reports 401 AUTH_REQUIRED", call("/v1/bugs/reports", null, new JSONObject()));
        server.answer("/v1/heroes", 503, "{\"message\":\"Le royaume dort.\",\"code\":\"IGNORED\"}");
        // A top-level message is shown, but the top-level code is not used: the listener gets
        // HTTP_ plus the status instead.
        assertEquals("failure Le royaume dort. | GET /v1/heroes 503 HTTP_503", call("/v1/heroes", "t", null));
        server.answer("/v1/heroes", 502, "<html>Bad gateway</html>");
        // A body that is not JSON, as here, or an empty body, as next, falls back to the default
        // refusal message.
        assertEquals("failure Le serveur a refusé cette action. | GET /v1/heroes 502 HTTP_502", call("/v1/heroes", "t", null));
        server.answer("/v1/heroes", 500, "");
        assertEquals("failure Le serveur a refusé cette action. | GET /v1/heroes 500 HTTP_500", call("/v1/heroes", "t", null));
        server.answer("/v1/heroes", 200, "{\"reference\":\"BUG-7\"}");
        assertEquals("success true | GET /v1/heroes 200 OK", call("/v1/heroes", "t", null));
        server.answer("/v1/heroes", 200, "<html>ok</html>");
        // A 200 whose body does not parse still fails, keeping status 200 but with the code
        // API_PARSE_FAILURE.
        assertEquals("failure Le royaume a renvoyé une réponse illisible. Réessayez dans un instant. | GET /v1/heroes 200 API_PARSE_FAILURE",
                call("/v1/heroes", "t", null));
    }

    @Test
    public void unreachableServerIsANetworkFailureAndOnlyRelativePathsAreTaken() throws Exception {
        server.stop();
        // With nothing listening there is no HTTP status, so the listener gets 0 and
        // NETWORK_IO_FAILURE.
        assertEquals("failure Connexion au serveur impossible. Vérifiez votre réseau. | GET /v1/heroes 0 NETWORK_IO_FAILURE", call("/v1/heroes", "t", null));
        // start() reuses the port held in the SETTING property, so the base URL that ApiClient
        // uses stays valid.
        server = GameServer.start();
        assertEquals(System.getProperty(GameServer.SETTING) + "/v1/heroes", ApiClient.absoluteUrl("/v1/heroes"));
        assertThrows(IllegalArgumentException.class, () -> ApiClient.absoluteUrl("https://elsewhere.example/v1/heroes"));
        assertThrows(IllegalArgumentException.class, () -> ApiClient.absoluteUrl(null));
    }
}
