/*
 * Builds the device info with CapabilityProbe and sends it with the stored screen id and a bearer
 * token. prefKey is marked true only when the response code is in the 2xx range. Other codes and
 * thrown errors are only logged.
 */
package app.playlist

import android.content.SharedPreferences
import android.util.Log
import app.network.ApiUrls
import com.telrano.player.nativeplayer.NativePlayerActivity
import com.telrano.player.nativeplayer.api.ApiClient

/**
 * Best-effort capability report. On success [prefKey] is set to true in
 * [preferences]; on failure it is left unchanged.
 */
internal class CapabilitiesReporter(
    private val activity: NativePlayerActivity,
    private val credentials: StoredCredentials,
    private val preferences: SharedPreferences,
    private val prefKey: String,
) {
    suspend fun run() {
        try {
            val info = CapabilityProbe.buildDeviceInfo(activity, "3.0.5-firetv")
            val response = ApiClient.instance.reportCapabilities(
                screenUuid = credentials.screenUuid,
                deviceInfo = info,
                authHeader = "Bearer ${credentials.authToken}",
            )
            if (response.isSuccessful) {
                // apply() commits asynchronously, so the flag is visible in memory at once but may
                // reach disk later.
                preferences.edit().putBoolean(prefKey, true).apply()
                // The count is the size of the "decoders" JSON array, or 0 when that key is
                // absent, and it only feeds the log line.
                val decoders = info.get("decoders")?.asJsonArray?.size() ?: 0
                Log.i("NativePlayer", "capabilities reported ($decoders decoders)")
            } else {
                Log.w("NativePlayer", "capabilities report HTTP ${response.code()}")
            }
        } catch (t: Throwable) {
            ApiUrls.logWarning("capabilities report failed: ", t.message, "NativePlayer")
        }
    }
}
