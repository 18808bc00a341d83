/*
 * Writes the monotonic elapsed-realtime clock to WatchdogService.lastHeartbeatMs every ten
 * seconds. The loop never exits on its own and stops only when its coroutine is cancelled.
 */
package app.playlist

import android.os.SystemClock
import com.telrano.player.service.WatchdogService
import kotlinx.coroutines.delay

/**
 * Watchdog liveness heartbeat: updates
 * [WatchdogService.lastHeartbeatMs] every 10 seconds.
 */
internal class WatchdogHeartbeat {
    suspend fun run() {
        while (true) {
            WatchdogService.lastHeartbeatMs = SystemClock.elapsedRealtime()
            delay(10_000)
        }
    }
}
