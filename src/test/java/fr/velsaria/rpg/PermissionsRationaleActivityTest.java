/*
 * Checks that both Health Connect intents resolve through the manifest to a screen whose text
 * opens with the read-only steps notice. These are the rationale action and the permission-usage
 * view with the health category.
 */
package fr.velsaria.rpg;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fr.velsaria.rpg.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRationaleActivityTest {
    @Test
    public void healthConnectIntentsOpenTheRationale() throws Exception {
        Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE");
        Intent usage = new Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).addCategory("android.intent.category.HEALTH_PERMISSIONS");
        for (Intent intent : new Intent[] { rationale, usage }) {
            // AndroidHost.start resolves the intent through the package manager that the manifest
            // fills, so an intent the manifest does not declare fails here.
            String text = AndroidHost.text(AndroidHost.start(intent));
            assertTrue(text, text.startsWith("ElyndraStride demande uniquement l'accès en lecture à vos pas."));
        }
    }
}
