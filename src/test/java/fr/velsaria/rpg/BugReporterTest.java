package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import fr.velsaria.rpg.stubs.AndroidHost;
import fr.velsaria.rpg.stubs.AndroidKeyStoreStandIn;
import fr.velsaria.rpg.stubs.GameServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BugReporterTest {
    private GameServer server;
    private SessionStore session;
    private BugReporter reporter;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        AndroidKeyStoreStandIn.install();
        session = new SessionStore(AndroidHost.context());
        reporter = new BugReporter(AndroidHost.context(), session::token, () -> "Forge");
        ApiClient.setDiagnosticListener(reporter::api);
    }

    @After
    public void tearDown() {
        ApiClient.setDiagnosticListener(null);
        server.stop();
    }

    /**
     * Joins the three values of the submit callback as "sent reference error"; after 20 seconds
     * with no answer it returns null.
     */
    private String submit(String description) throws InterruptedException {
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        reporter.submitManual(description, "GAMEPLAY", (sent, reference, error) -> outcome.add(sent + " " + reference + " " + error));
        return outcome.poll(20, TimeUnit.SECONDS);
    }

    /** Calls the API and waits for its answer; requests run in order, so what it queued is done too. */
    private void call(String path) throws InterruptedException {
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        ApiClient.get(path, session.token(), new ApiClient.Callback() {
            @Override public void success(JSONObject body) { done.add("success"); }
            @Override public void failure(String message) { done.add(message); }
        });
        // Only the wait matters here; the answer itself is thrown away.
        done.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void manualReportWithATokenIsSentWithTheRecentEvents() throws Exception {
        session.save("tok-7");
        // Forty actions go in, but the report below carries 36 events ending with TAP_39, so the
        // earliest ones are dropped.
        for (int i = 0; i < 40; i++) reporter.action("TAP_" + i);
        String outcome = submit("Le coffre ne s'ouvre pas");
        GameServer.Report report = server.reports.get(0);
        assertEquals("true " + report.reference() + " null", outcome);
        assertEquals("/v1/bugs/reports tok-7 Le coffre ne s'ouvre pas GAMEPLAY Forge", report.path() + " " + report.token() + " "
                + report.body().getString("description") + " " + report.body().getString("category") + " " + report.body().getString("screen"));
        JSONArray events = report.body().getJSONArray("recentEvents");
        assertEquals(36, events.length());
        assertEquals("ACTION TAP_39", events.getJSONObject(35).getString("type") + " " + events.getJSONObject(35).getString("code"));
    }

    @Test
    public void withoutATokenReportsAreQueuedAtMostEightThenFlushed() throws Exception {
        // Each of the ten fails at once for lack of a token, yet the queue read next holds only
        // eight of them.
        for (int i = 0; i < 10; i++) assertEquals("false null Connexion requise pour envoyer le rapport.", submit("report " + i));
        String queue = AndroidHost.context().getSharedPreferences("elyndra_bug_reports", Context.MODE_PRIVATE).getString("safe_offline_queue", "[]");
        assertEquals(8, new JSONArray(queue).length());
        session.save("tok-8");
        reporter.flush();
        // The reports that flush sends go through ApiClient ahead of this ping, which gets a 404,
        // so once the ping is answered they have been answered too.
        call("/v1/ping");
        assertEquals(8, server.reports.size());
        // Reports 0 and 1 were the ones dropped, since ten were submitted with room for eight, and
        // the eight kept go out oldest first.
        assertEquals("report 2", server.reports.get(0).body().getString("description"));
        assertEquals("report 9", server.reports.get(7).body().getString("description"));
    }

    @Test
    public void serverErrorMakesOneAutomaticReportWithinTheCooldownAndNoneFor4xxOrBugPaths() throws Exception {
        session.save("tok-9");
        server.answer("/v1/heroes", 500, "{}");
        server.answer("/v1/bugs/reports", 503, "{}");
        // The first 500 produces a technical report; the second 500 falls within the cooldown and
        // produces none.
        call("/v1/heroes");
        call("/v1/heroes");
        // GameServer answers 404 for this path, and a 4xx status produces no report.
        call("/v1/guilds");
        // A 503 on the bug endpoint itself produces no report.
        call("/v1/bugs/reports");
        // Its 404 answer arrives after any report the calls above queued, so the count below is
        // final.
        call("/v1/ping");
        assertEquals(1, server.reports.size());
        JSONObject body = server.reports.get(0).body();
        assertEquals("/v1/bugs/technical API_HTTP_500 /v1/heroes 500", server.reports.get(0).path() + " " + body.getString("errorType")
                + " " + body.getString("endpoint") + " " + body.getInt("httpStatus"));
    }
}
