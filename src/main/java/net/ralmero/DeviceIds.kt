package net.ralmero

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

/** The device fingerprint sent to the server. */
object DeviceIds {
    /** ANDROID_ID; where the platform gives none, a random id kept in the app's preferences. */
    @SuppressLint("HardwareIds")
    fun deviceIdFor(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }
            ?: context.getSharedPreferences("device_ids", Context.MODE_PRIVATE).let { prefs ->
                prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString("device_id", it).apply()
                }
            }
}
