package app.hub.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Keeps the hub connected by calling connect in a loop until the scope is cancelled, backing off
 * between failed attempts.
 */
public class ReconnectLoop(private val client: PlayerHubClient) {

    suspend fun run(scope: CoroutineScope) {
        var delayMillis = 1_000L
        while (scope.isActive) {
            val ok: Boolean = try {
                client.connect()
            } catch (e: Throwable) {
                android.util.Log.w("PlayerHubClient", "connect failed: ${e.message}")
                false
            }
            if (ok) {
                client.waitWhileConnected()
                delayMillis = 1_000L
                android.util.Log.i("PlayerHubClient", "hub disconnected — will reconnect in ${delayMillis}ms")
            }
            // Example: repeated failures wait 1, 2, 4, 8 and 16 s, then 30 s from there on; after
            // a connected session ends, the delay resets, so the first retry waits 1 s and a
            // failure after it waits 2 s.
            delay(delayMillis)
            delayMillis = (delayMillis * 2).coerceAtMost(30_000L)
        }
    }
}
