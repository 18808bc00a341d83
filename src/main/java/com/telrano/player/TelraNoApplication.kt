/*
 * Sets up process-wide state when the app starts. It makes the JVM prefer IPv4 addresses and, on
 * Android O and later, registers two notification channels. It then sets up DeviceLogger once
 * under its lock and starts the upload loop. Next it logs a boot record with build and
 * device-owner details, and finally installs CrashHandler for uncaught exceptions.
 */
package com.telrano.player

import android.app.Application
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import crash.CrashHandler
import kotlinx.coroutines.launch
import app.logging.LogLevel
import app.logging.DeviceLogger
import app.logging.runLoggerLoop
import notification.PlayerChannels
import text.StringExt

class TelraNoApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Prefer IPv4 over IPv6 for network connections
        System.setProperty("java.net.preferIPv4Stack", "true")
        System.setProperty("java.net.preferIPv6Addresses", "false")

        // ── Notification channels ─────────────────────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The non-null assertion throws if the system returns no NotificationManager, which
            // stops onCreate before the logger and crash handler are set up.
            val manager = getSystemService(NotificationManager::class.java)!!
            PlayerChannels.createChannelGroup()
            val playbackChannel = PlayerChannels.buildPlaybackChannel()
            PlayerChannels.configurePlaybackChannel(playbackChannel)
            PlayerChannels.createChannelGroup()
            val alertsChannel = PlayerChannels.buildAlertsChannel()
            PlayerChannels.configureAlertsChannel(alertsChannel)
            manager.createNotificationChannels(listOf(playbackChannel, alertsChannel))
        }

        // ── Logger (initialized only once) ────────────────────────────────────
        synchronized(DeviceLogger.lock) {
            // getAndSet returns the old value, so only the first caller runs this block; later
            // callers read true and skip it.
            if (!DeviceLogger.initialized.getAndSet(true)) {
                DeviceLogger.context = applicationContext
                DeviceLogger.baseUrl = StringExt.stripTrailing('/')
                DeviceLogger.log(
                    level = LogLevel.INFO,
                    source = "android.logger",
                    message = "PlayerLogger initialized",
                    extra = null,
                )
                val job = DeviceLogger.uploadJob
                // Launches only when there is no job or the earlier one has finished or been
                // cancelled, so two upload loops never run at once.
                if (job == null || !job.isActive) {
                    DeviceLogger.uploadJob = DeviceLogger.scope.launch {
                        runLoggerLoop()
                    }
                }
            }
        }

        // Sits outside the lock and so runs on every onCreate, after the logger has its context
        // and base URL.
        DeviceLogger.log(
            level = LogLevel.INFO,
            source = "android.boot",
            message = "Application.onCreate",
            extra = mapOf(
                "versionName"     to "3.0.5-firetv",
                "versionCode"     to 34,
                "platform"        to "ANDROID_FIRETV",
                "sdk"             to Build.VERSION.SDK_INT,
                "model"           to Build.MODEL,
                "manufacturer"    to Build.MANUFACTURER,
                "isDeviceOwner"   to
                    (getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                        .isDeviceOwnerApp(packageName),
            )
        )

        // ── Global crash handler ──────────────────────────────────────────────
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
    }
}
