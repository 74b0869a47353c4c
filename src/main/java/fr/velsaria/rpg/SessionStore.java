/*
 * Stores the one session token in EncryptedSharedPreferences protected by an AES-256-GCM master
 * key, with key names encrypted by AES-256-SIV and values by AES-256-GCM. The constructor throws
 * IllegalStateException when encrypted storage cannot be created, so callers must handle that
 * before using token, save or clear.
 */
package fr.velsaria.rpg;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public final class SessionStore {
    private static final String TOKEN = "session_token";
    private final SharedPreferences encryptedPreferences;

    public SessionStore(Context context) {
        try {
            MasterKey key = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            encryptedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "human-pulse-session",
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception secureStorageFailure) {
            // Fail closed rather than silently falling back to plaintext storage.
            throw new IllegalStateException("Stockage sécurisé indisponible", secureStorageFailure);
        }
    }

    /**
     * Returns null when no token is saved; ApiClient then sends no Authorization header and
     * BugReporter treats null as not signed in.
     */
    public String token() { return encryptedPreferences.getString(TOKEN, null); }
    /**
     * apply writes asynchronously, though later reads on this object already see the new value.
     */
    public void save(String token) { encryptedPreferences.edit().putString(TOKEN, token).apply(); }
    public void clear() { encryptedPreferences.edit().remove(TOKEN).apply(); }
}
