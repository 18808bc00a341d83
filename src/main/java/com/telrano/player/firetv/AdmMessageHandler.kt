/*
 * Handles Amazon Device Messaging push intents by turning a known command string into an app
 * action broadcast with sendBroadcast. It also stores the registration id under
 * "adm_registration_id" in the "telrano_prefs" preferences on registration and removes it on
 * unregistration.
 */
package com.telrano.player.firetv

import android.content.Intent
import android.util.Log
import com.amazon.device.messaging.ADMMessageHandlerBase

/**
 * Amazon Device Messaging receiver for Fire TV.
 *
 * Commands arrive in the "command" extra of the Intent and are
 * forwarded as local broadcasts.
 *
 * Supported commands:
 *   command=clear_cache  → ACTION_CLEAR_CACHE
 *   command=screenshot   → ACTION_SCREENSHOT
 *   command=refresh      → ACTION_REFRESH
 *   command=restart      → ACTION_RESTART
 */
class AdmMessageHandler : ADMMessageHandlerBase("AdmMessageHandler") {

    public override fun onMessage(intent: Intent) {
        // An intent with no extras or no "command" string returns quietly, without logging.
        val extras  = intent.extras ?: return
        val command = extras.getString("command") ?: return
        Log.i("AdmMessageHandler", "ADM command received: $command")

        // Matching is exact and case-sensitive. Only these four strings produce a broadcast, and
        // each sends a new Intent with just an action and no extras.
        when (command) {
            "clear_cache" -> {
                sendBroadcast(Intent("com.telrano.player.ACTION_CLEAR_CACHE"))
            }
            "refresh" -> {
                sendBroadcast(Intent("com.telrano.player.ACTION_REFRESH"))
            }
            "restart" -> {
                sendBroadcast(Intent("com.telrano.player.ACTION_RESTART"))
            }
            "screenshot" -> {
                sendBroadcast(Intent("com.telrano.player.ACTION_SCREENSHOT"))
            }
            else -> Log.w("AdmMessageHandler", "Unknown ADM command: $command")
        }
    }

    public override fun onRegistered(registrationId: String) {
        Log.i("AdmMessageHandler", "ADM registered: $registrationId")
        // apply() writes to disk in the background, so the saved id may not be on disk yet when
        // this method returns.
        getSharedPreferences("telrano_prefs", MODE_PRIVATE)
            .edit()
            .putString("adm_registration_id", registrationId)
            .apply()
    }

    public override fun onRegistrationError(errorId: String) {
        // The error is only logged. Any id stored earlier stays in preferences.
        Log.e("AdmMessageHandler", "ADM registration error: $errorId")
    }

    public override fun onUnregistered(registrationId: String) {
        Log.i("AdmMessageHandler", "ADM unregistered: $registrationId")
        getSharedPreferences("telrano_prefs", MODE_PRIVATE)
            .edit()
            .remove("adm_registration_id")
            .apply()
    }
}
