/*
 * Runs the player watchdog: after a 20 s start delay it loops forever, checking focus time and
 * player liveness, then sleeping. Each pass may bring the task to the front, restart the player,
 * or reset backoff state. It reads the shared static fields on WatchdogService (startedAtMs,
 * paused, lastHeartbeatMs) and changes the instance's consecutiveBackoffs and restartTimestamps.
 */
package app.watchdog

import android.os.SystemClock
import android.util.Log
import app.kiosk.KioskUtils
import com.telrano.player.service.WatchdogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.watchdogLoop(service: WatchdogService) {
    kotlinx.coroutines.delay(20000L)
    if (!isActive) return

    // Adaptive polling: fast during the early stability window, relaxed after.
    val sinceFocusEarly = if (WatchdogService.startedAtMs > 0) SystemClock.elapsedRealtime() - WatchdogService.startedAtMs else -1L
    // Example: startedAtMs 8 s ago gives 8000, inside 1..15000, so wait 5 s. If it is unset (-1)
    // or older than 15 s, wait 30 s.
    val firstInterval = when {
        sinceFocusEarly in 1L..<15001L -> 5000L
        else -> 30000L
    }
    kotlinx.coroutines.delay(firstInterval)

    while (true) {
        val now = SystemClock.elapsedRealtime()
        // The lifecycle flag takes its value from the paused field.
        val lifecycleAlive = WatchdogService.paused
        // The heartbeat counts only if one was recorded and it is under 180 s old.
        val jsAlive = WatchdogService.lastHeartbeatMs > 0 && (now - WatchdogService.lastHeartbeatMs) < 180000L

        // Focus health check  -  bring task back if focus lost > 5s
        if (WatchdogService.startedAtMs > 0 && (now - WatchdogService.startedAtMs) > 5000L) {
            val elapsed = (now - WatchdogService.startedAtMs) / 1000
            Log.w("WatchdogService", "Focus lost for ${elapsed}s; bringing player to front")
            KioskUtils.bringTaskToFront(service.applicationContext)
        }

        // Player liveness check
        // Only restart if BOTH lifecycle and JS heartbeat agree it's dead.
        if (!lifecycleAlive && !jsAlive) {
            val pingAge = if (WatchdogService.lastHeartbeatMs > 0) now - WatchdogService.lastHeartbeatMs else -1L
            Log.w("WatchdogService", "Player not alive (lifecycle=$lifecycleAlive, jsPingAgoMs=$pingAge); attempting restart")
            WatchdogService.restartPlayer(service)
        } else if (!lifecycleAlive && jsAlive) {
            Log.v("WatchdogService", "Lifecycle says stopped but JS alive (ping ${now - WatchdogService.lastHeartbeatMs}ms ago); skipping restart")
        } else if (lifecycleAlive) {
            // Backoff state is cleared only when it was raised, so later healthy passes change
            // nothing.
            if (service.consecutiveBackoffs > 0) {
                service.consecutiveBackoffs = 0
                service.restartTimestamps.clear()
            }
        }

        // Adaptive polling: adjust interval based on stability
        if (!isActive) break
        // Recomputed after the checks so the next wait reflects the current time.
        val sinceFocus = if (WatchdogService.startedAtMs > 0) SystemClock.elapsedRealtime() - WatchdogService.startedAtMs else -1L
        val nextInterval = when {
            sinceFocus in 1L..<15001L -> 5000L
            else -> 30000L
        }
        kotlinx.coroutines.delay(nextInterval)
    }
}
