/*
 * Keeps one StoredCredentials record as a single JSON string in encrypted shared preferences;
 * saveCredentials replaces the whole string and loadCredentials parses it back.
 */
package app.playlist

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * EncryptedSharedPreferences-backed credential storage. Keys live in AES256-GCM
 * keystore; blob lives on disk as ciphertext. Uses androidx.security crypto lib
 * — zero custom crypto code.
 */
class CredentialStore(context: Context) {
    val prefs: SharedPreferences

    init {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context,
            "telrano_native_creds",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun loadCredentials(): StoredCredentials? {
        // Returns null when nothing is saved, and also when the JSON is malformed or lacks
        // screen_uuid or auth_token, since getString throws and runCatching turns that into null.
        val json = prefs.getString(KEY_BLOB, null) ?: return null
        return runCatching {
            val o = JSONObject(json)
            // optString gives an empty string for a missing key, so an absent or empty tenant_id
            // or screen_mode loads as null.
            StoredCredentials(
                screenUuid = o.getString("screen_uuid"),
                authToken = o.getString("auth_token"),
                tenantId = o.optString("tenant_id").ifEmpty { null },
                screenMode = o.optString("screen_mode").ifEmpty { null },
            )
        }.getOrNull()
    }

    fun saveCredentials(credentials: StoredCredentials) {
        val o = JSONObject()
        o.put("screen_uuid", credentials.screenUuid)
        o.put("auth_token", credentials.authToken)
        credentials.tenantId?.let { o.put("tenant_id", it) }
        credentials.screenMode?.let { o.put("screen_mode", it) }
        // apply writes asynchronously; null optional fields are left out of the JSON rather than
        // stored.
        prefs.edit().putString(KEY_BLOB, o.toString()).apply()
    }

    companion object {
        private const val KEY_BLOB = "credentials_json"
    }
}
