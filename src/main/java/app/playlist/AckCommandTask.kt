/*
 * Sends one acknowledgement for a remote command. It loads the stored credentials and reports
 * "acknowledged" or "failed" according to ackFlag. Every error is logged as a warning instead of
 * being thrown.
 */
package app.playlist

import android.util.Log
import com.telrano.player.nativeplayer.NativePlayerActivity
import com.telrano.player.nativeplayer.api.AckCommandRequest
import com.telrano.player.nativeplayer.api.ApiClient

/** Fire-and-forget remote-command acknowledgement to the backend. */
internal class AckCommandTask(
    private val activity: NativePlayerActivity,
    private val commandId: String,
    private val ackFlag: Boolean,
) {
    suspend fun run() {
        try {
            val store = activity.credentialsStore
            // Without stored credentials nothing is sent, and run returns silently.
            val creds = store.loadCredentials() ?: return
            ApiClient.instance.acknowledgeCommand(
                screenUuid = creds.screenUuid,
                commandId = commandId,
                req = AckCommandRequest(if (ackFlag) "acknowledged" else "failed"),
                authHeader = "Bearer ${creds.authToken}",
            )
        } catch (e: Throwable) {
            // Any failure ends here, so it never reaches the coroutine that called run.
            Log.w("NativePlayer", "ack command $commandId failed: ${e.message}")
        }
    }
}
