package app.hub.model

import android.util.Log
import app.network.ApiUrls
import com.microsoft.signalr.HubConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Keeps the hub connected: connects, waits while the connection stays up,
 * then retries. The delay between attempts doubles up to 30 s and starts
 * again at 1 s after a connection was lost.
 */
internal suspend fun CoroutineScope.streamingReconnectLoop(client: StreamingHubClient) {
    var backoffMs = 1000L
    while (isActive) {
        // An exception from connectHub is logged and treated as a failed attempt.
        val connected = runCatching { client.connectHub() }
            .onFailure { e -> ApiUrls.logWarning("connect failed: ", e.message, "StreamingHubClient") }
            .getOrDefault(false)

        if (connected) {
            // Wait for disconnect (state != CONNECTED means it dropped)
            val hub = client.hubConnection
            // Blocks the thread instead of suspending, so cancellation is only seen after the
            // state leaves CONNECTED. A null hubConnection ends the wait at once.
            while (hub?.connectionState == HubConnectionState.CONNECTED) {
                Thread.sleep(500)
            }
            Log.i("StreamingHubClient", "hub disconnected \u2014 reconnecting in 1000ms")
            // After a drop the next wait is 1 s. Repeated failures wait 1, 2, 4, 8, 16, then 30 s
            // each time.
            backoffMs = 1000L
        }
        delay(backoffMs)
        backoffMs = (backoffMs * 2).coerceAtMost(30000L)
    }
}
