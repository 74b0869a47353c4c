/*
 * Tests HealthStepsReader against the in-memory Health Connect shadow, with step records placed at
 * whole hours after today's local midnight. Each read blocks, idling the main looper, until the
 * callback has fired. The tests check which origin's total counts as today's steps and how many of
 * those steps fall after the forge start.
 */
package fr.velsaria.rpg;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import fr.velsaria.rpg.stubs.AndroidHost;
import fr.velsaria.rpg.stubs.ShadowHealthConnectManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class HealthStepsReaderTest {
    private static final String SAMSUNG = "com.sec.android.app.shealth";
    private static final String FIT = "com.google.android.apps.fitness";
    private Instant midnight;

    @Before
    public void setUp() {
        // A zone where it is about noon now, so that the day's records lie between midnight and now.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        // This is computed after the default zone has been set, so it is midnight in that zone,
        // and records up to hour 6 lie before the current time.
        midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
        // Clears the shadow's records, so each test starts with none.
        ShadowHealthConnectManager.install();
    }

    private void steps(String origin, long fromHour, long toHour, long count) {
        ShadowHealthConnectManager.addSteps(origin, midnight.plus(Duration.ofHours(fromHour)), midnight.plus(Duration.ofHours(toHour)), count);
    }

    /** Today's and the forge steps, or {-2} on failure. */
    private long[] read(Instant forgeStartedAt) throws InterruptedException {
        // A one-slot holder lets the anonymous callback hand back its result; it stays null until
        // the callback fires.
        long[][] result = { null };
        HealthStepsReader.readToday(AndroidHost.context(), forgeStartedAt, new HealthStepsCallback() {
            @Override public void onSuccess(long todaySteps, long forgeSteps) { result[0] = new long[] { todaySteps, forgeSteps }; }
            @Override public void onFailure() { result[0] = new long[] { -2 }; }
        });
        // If ten seconds pass with no callback, null is returned and the assertion fails.
        AndroidHost.runMainLooperUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void samsungHealthWinsAboveZeroElseTheLargestOriginAndForgeStepsShareIt() throws Exception {
        steps(SAMSUNG, 1, 2, 3000);
        steps(SAMSUNG, 5, 6, 1000);
        steps(FIT, 1, 3, 8000);
        steps(FIT, 4, 5, 1500);
        // The first origin has 3000 + 1000 = 4000 steps, above zero, so it wins over the other
        // origin's 9500. From hour 3 only its 5-to-6 record counts, giving 1000, because the
        // 1-to-2 record starts before the forge start.
        assertArrayEquals(new long[] { 4000, 1000 }, read(midnight.plus(Duration.ofHours(3))));

        ShadowHealthConnectManager.install();
        // This origin now has zero steps, so the largest other total is used: 8000 + 1500 = 9500
        // beats 9000. The forge share is 1500 from the 4-to-5 record, while the 1-to-3 record
        // starts before hour 3.
        steps(SAMSUNG, 1, 2, 0);
        steps(FIT, 1, 3, 8000);
        steps(FIT, 4, 5, 1500);
        steps("com.example.walker", 1, 5, 9000);
        assertArrayEquals(new long[] { 9500, 1500 }, read(midnight.plus(Duration.ofHours(3))));
    }

    @Test
    public void forgeStartAtMidnightAndNoRecordsGiveZero() throws Exception {
        assertArrayEquals(new long[] { 0, 0 }, read(midnight.plus(Duration.ofHours(1))));
        steps(FIT, 1, 2, 700);
        // A forge start exactly at midnight gives 0 forge steps, even though 700 steps lie after
        // it.
        assertArrayEquals(new long[] { 700, 0 }, read(midnight));
    }

    @Test
    public void healthConnectFailureReachesOnFailure() throws Exception {
        // With the Health Connect service marked unavailable, the reader must report a failure and
        // not zero steps.
        ShadowServiceManager.setServiceAvailability(Context.HEALTHCONNECT_SERVICE, false);
        assertArrayEquals(new long[] { -2 }, read(null));
    }
}
