package fr.velsaria.rpg.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the Android host, played by Robolectric: it resolves intents through the package
 * manager that the manifest fills, starts what they resolve to, runs the main looper and reads
 * what a screen shows. Its run starts the app as a user would: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
    public static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Starts the launcher activity with today's records of -Dsteps=package:count,... and prints the screens. */
    @Test
    public void run() throws Exception {
        System.out.println(text(launch(System.getProperty("steps", ""))));
        System.out.println(text(start(new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"))));
    }

    /** Installs the stand-ins, writes today's records (package:count,...), starts the launcher activity and waits for its text. */
    public static Activity launch(String steps) throws Exception {
        AndroidKeyStoreStandIn.install();
        ShadowHealthConnectManager.install();
        Instant midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
        for (String record : steps.split(",")) {
            String[] origin = record.split(":");
            if (origin.length == 2) ShadowHealthConnectManager.addSteps(origin[0], midnight, Instant.now(), Long.parseLong(origin[1]));
        }
        Activity main = start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
        runMainLooperUntil(() -> !text(main).isEmpty());
        return main;
    }

    public static Activity start(Intent intent) throws ClassNotFoundException {
        ActivityInfo info = context().getPackageManager().resolveActivity(intent, 0).activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** The texts that the screen shows, one a line. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.findViewById(android.R.id.content), out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
    }
}
