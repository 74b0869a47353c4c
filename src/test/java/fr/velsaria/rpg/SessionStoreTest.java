/*
 * Checks that SessionStore keeps the token across instances without leaving either the token or
 * its key name readable in its shared preferences file. It also checks that SessionStore refuses
 * to start when no AndroidKeyStore provider is registered.
 */
package fr.velsaria.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import fr.velsaria.rpg.stubs.AndroidHost;
import fr.velsaria.rpg.stubs.AndroidKeyStoreStandIn;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    @Test
    public void tokenIsKeptEncryptedAndCleared() {
        AndroidKeyStoreStandIn.install();
        new SessionStore(AndroidHost.context()).save("tok-4242-secret");
        // A fresh instance reads the token, so the value comes from storage and not from an
        // object's field.
        SessionStore store = new SessionStore(AndroidHost.context());
        assertEquals("tok-4242-secret", store.token());
        String file = AndroidHost.context().getSharedPreferences("human-pulse-session", Context.MODE_PRIVATE).getAll().toString();
        // Neither the token nor the entry name "session_token" may appear in the file, so both
        // names and values are stored encrypted.
        assertFalse(file, file.contains("tok-4242-secret") || file.contains("session_token"));
        store.clear();
        assertNull(new SessionStore(AndroidHost.context()).token());
    }

    @Test(expected = IllegalStateException.class)
    public void withoutSecureStorageItFailsClosed() {
        // Once the provider is removed, the constructor must throw IllegalStateException.
        Security.removeProvider("AndroidKeyStore");
        new SessionStore(AndroidHost.context());
    }
}
