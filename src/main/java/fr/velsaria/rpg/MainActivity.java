package fr.velsaria.rpg;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

/**
 * The launcher screen. It sets the session, the bug reporter and the API diagnostics going, then
 * shows today's steps and the coins that they earn.
 */
public final class MainActivity extends ComponentActivity {
    private static final String SCREEN = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionStore session = new SessionStore(this);
        BugReporter bugReporter = new BugReporter(this, session::token, () -> SCREEN);
        ApiClient.setDiagnosticListener(bugReporter::api);
        bugReporter.screenOpened(SCREEN);
        bugReporter.flush();
        TextView text = new TextView(this);
        // These values are raw pixels, not dp, as on the rationale screen.
        text.setPadding(48, 48, 48, 48);
        text.setBackgroundColor(Color.rgb(7, 18, 14));
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        setContentView(text);
        HealthStepsReader.readToday(this, null, new HealthStepsCallback() {
            @Override public void onSuccess(long todaySteps, long forgeSteps) {
                long coins = GameRules.progressiveWalkRewardMilliCoins(todaySteps) / GameRules.MILLI_COINS_PER_COIN;
                text.setText(todaySteps + " pas aujourd'hui\n" + coins + " pièces gagnées");
            }
            @Override public void onFailure() { text.setText("Impossible de lire vos pas dans Health Connect."); }
        });
    }
}
