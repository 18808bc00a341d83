/*
 * Brings the kiosk back up after a boot: it re-asserts the default launcher, starts
 * WatchdogService as a foreground service and launches the player activity. Each step runs in its
 * own runCatching, so a failure is logged and the later steps still run. If the activity launch
 * throws, an alarm re-sends ACTION_BOOT_COMPLETED to this receiver five seconds later, which
 * repeats the whole sequence.
 */
package com.telrano.player.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat

import app.kiosk.KioskUtils

import com.telrano.player.nativeplayer.NativePlayerActivity

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action, or with an action not in this list of boot and quick-boot
        // actions, is ignored.
        val action = intent.action ?: return
        if (action !in listOf(
                Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.LOCKED_BOOT_COMPLETED",
                "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON"
            )
        ) return
        Log.i("BootReceiver", "Device booted ($action), launching PlayerActivity")
        // Re-assert this app as the default launcher.
        runCatching { KioskUtils.setAsDefaultLauncher(context) }
            .onFailure { Log.w("BootReceiver", "setAsDefaultLauncher failed", it) }
        runCatching {
            // Start the WatchdogService.
            ContextCompat.startForegroundService(context, Intent(context, WatchdogService::class.java))
        }.onFailure { Log.w("BootReceiver", "WatchdogService start failed", it) }

        runCatching {
            // Launch the player via the package's launch intent, falling back
            // to an explicit launcher intent for NativePlayerActivity.
            val launch = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?: Intent(context, NativePlayerActivity::class.java).apply {
                    this.action = Intent.ACTION_MAIN
                    addCategory(Intent.CATEGORY_LAUNCHER)
                }
            // NEW_TASK is required because the start comes from a receiver context, not an
            // activity, while CLEAR_TOP and RESET_TASK_IF_NEEDED bring an existing player task to
            // the top instead of stacking another copy.
            launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
            )
            context.startActivity(launch)
        }.onFailure {
            Log.w("BootReceiver", "PlayerActivity launch failed (BG-start restriction); scheduling retry", it)
            runCatching {
                val retryIntent = Intent(context, BootReceiver::class.java).apply { this.action = Intent.ACTION_BOOT_COMPLETED }
                // Request code 9001 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later
                // failed run replaces the pending retry alarm instead of adding a second one.
                val retryPending = PendingIntent.getBroadcast(
                    context, 9001, retryIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 5_000L, retryPending)
                Log.i("BootReceiver", "Retry alarm scheduled for 5000ms from now")
            }.onFailure { retryErr ->
                Log.w("BootReceiver", "Failed to schedule retry alarm", retryErr)
            }
        }
    }
}
