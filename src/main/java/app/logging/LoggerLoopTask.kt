package app.logging

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Long-lived coroutine. Waits a minute, then every ten minutes uploads queued
 * events and prunes the log file on low disk.
 */
suspend fun runLoggerLoop() {
    delay(60_000)
    while (true) {
        // Each step has its own catch, so an upload failure neither skips trimming nor ends the
        // loop.
        try {
            DeviceLogger.uploadPendingBatches()
        } catch (e: Throwable) {
            Log.w(DeviceLogger.TAG, "upload loop error", e)
        }
        try {
            DeviceLogger.trimLogFileIfLowDisk()
        } catch (_: Throwable) {
        }
        delay(10 * 60_000)
    }
}
