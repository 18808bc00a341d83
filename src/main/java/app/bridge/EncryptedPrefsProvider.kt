package app.bridge

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// Creates the app's EncryptedSharedPreferences for the host's activity, using
// an AES256_GCM master key, AES256_SIV key encryption and AES256_GCM value
// encryption.
internal class EncryptedPrefsProvider(private val host: BridgeInterface) : () -> SharedPreferences {
    /**
     * Every call builds a new key and prefs instance. Changing the file name or either scheme
     * leaves previously stored entries unreadable.
     */
    override fun invoke(): SharedPreferences {
        val masterKey = MasterKey.Builder(host.activity)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            host.activity,
            "telrano_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
