/*
 * After a delay, unless the service is paused, clears restart history and restarts the player.
 */
package app.watchdog

import com.telrano.player.service.WatchdogService

private suspend fun watchdogDelayedClear(delayMs: Long, service: WatchdogService) {
    kotlinx.coroutines.delay(delayMs)
    if (!WatchdogService.paused) {
        service.restartTimestamps.clear()
        WatchdogService.restartPlayer(service)
    }
}
