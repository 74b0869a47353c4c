/*
 * Shows a single screen built entirely in code: centered white French text on a dark green
 * background, explaining that the app only reads step counts, uses them for in-game rewards and
 * that access can be withdrawn in Health Connect.
 */
package fr.velsaria.rpg;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

public final class PermissionsRationaleActivity extends ComponentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // setPadding takes pixels, so 48 is not scaled to screen density.
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(Color.rgb(7, 18, 14));
        TextView text = new TextView(this);
        text.setText(
                "ElyndraStride demande uniquement l'accès en lecture à vos pas.\n\n"
                        + "Ces données servent à calculer vos récompenses dans le jeu. "
                        + "Elles ne sont jamais vendues et vous pouvez retirer l'autorisation à tout moment dans Health Connect."
        );
        text.setTextColor(Color.WHITE);
        // A single-argument setTextSize is in scaled pixels.
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        setContentView(layout);
    }
}
