/*
 * Launches the launcher activity through AndroidHost with 12,000 steps from one origin and checks
 * the text it shows. It then checks that the diagnostic listener installed by the activity turns a
 * server error into a technical report carrying the session's token and the screen name
 * MainActivity.
 */
package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import fr.velsaria.rpg.stubs.AndroidHost;
import fr.velsaria.rpg.stubs.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsTodaysStepsAndCoinsAndReportsServerErrors() throws Exception {
        GameServer server = GameServer.start();
        try {
            Activity main = AndroidHost.launch("com.google.android.apps.fitness:12000");
            // 12,000 steps give 1,000,000 + 2,000 × 50 = 1,100,000 milli coins, which the activity
            // shows as 1100 coins.
            assertEquals("12000 pas aujourd'hui\n1100 pièces gagnées", AndroidHost.text(main));
            // The token is saved after the activity has started, and the report still carries it,
            // so the reporter's token supplier is read at send time.
            new SessionStore(AndroidHost.context()).save("tok-main");

            server.answer("/v1/heroes", 500, "{}");
            ApiClient.get("/v1/heroes", "tok-main", new ApiClient.Callback() {
                @Override public void success(JSONObject body) { }
                @Override public void failure(String message) { }
            });
            // The technical report is sent in the background, so the test idles the main looper
            // until GameServer has one.
            AndroidHost.runMainLooperUntil(() -> !server.reports.isEmpty());
            assertEquals("/v1/bugs/technical tok-main MainActivity", server.reports.get(0).path() + " " + server.reports.get(0).token()
                    + " " + server.reports.get(0).body().getString("screen"));
        } finally {
            // The activity set the static listener, so it is cleared here to keep other tests
            // unaffected.
            ApiClient.setDiagnosticListener(null);
            server.stop();
        }
    }
}
