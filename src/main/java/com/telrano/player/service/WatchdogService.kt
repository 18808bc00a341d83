/*
 * Runs as a sticky foreground service that keeps the player activity in front and holds a partial
 * wake lock for its whole life. onCreate posts the notification, takes the wake lock, listens for
 * screen-on, user-present and dream-stopped broadcasts, and starts watchdogLoop once. Each
 * onStartCommand replaces a polling job that zeroes the backoff counter while the player is live.
 * Screen wakes and companion callers go through restartPlayer, which counts attempts in a
 * ten-minute window and either sends a restart PendingIntent or schedules a backoff.
 */
package com.telrano.player.service

import app.watchdog.watchdogLoop
import compat.registerReceiverCompat
import notification.PlayerChannels

import app.logging.LogLevel
import app.logging.DeviceLogger

import android.app.ActivityOptions
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media3.common.Player

import com.telrano.player.nativeplayer.NativePlayerActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WatchdogService : Service() {
    /**
     * Coroutines run on the main thread, and SupervisorJob keeps one failed child from cancelling
     * the others until onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var restartJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // ── Rate-limited restart state ─────────────────────────────────────────
    internal val restartTimestamps = ArrayDeque<Long>()
    /**
     * Counts backoffs in a row and sets the backoff exponent; it is zeroed by a screen wake, by
     * the polling job while the player is live, and when a backoff delay ends.
     */
    internal var consecutiveBackoffs = 0
    private var totalAttempts = 0

    private val screenWakeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON, Intent.ACTION_DREAMING_STOPPED, Intent.ACTION_USER_PRESENT -> {
                    // Clearing the window and counter before the call gives every unpaused wake a
                    // fresh budget, so it never lands in a backoff.
                    if (paused) return
                    Log.i("WatchdogService", "Screen wake (${intent.action}); bringing player forward")
                    restartTimestamps.clear()
                    consecutiveBackoffs = 0
                    restartPlayer()
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notification = NotificationCompat.Builder(this, PlayerChannels.PLAYBACK_CHANNEL_ID)
            .setContentTitle("Pixelplay Player")
            .setContentText("Pixelplay Player running")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, NativePlayerActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setOngoing(true)
            .build()
        // startForeground comes first because BootReceiver starts this service with
        // startForegroundService, which requires the service to enter the foreground promptly.
        startForeground(1001, notification)

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telrano:watchdog")
        wakeLock?.acquire()

        runCatching {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_DREAMING_STOPPED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiverCompat(screenWakeReceiver, filter)
            } else {
                registerReceiver(screenWakeReceiver, filter)
            }
        }.onFailure { Log.w("WatchdogService", "screenWakeReceiver register failed", it) }

        // One liveness loop for the service's life, however often it is started; it ends with the scope.
        scope.launch { watchdogLoop(this@WatchdogService) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cancelling the previous job keeps a single polling loop however many times the service
        // is started.
        restartJob?.cancel()
        restartJob = scope.launch {
            while (isActive) {
                // The player counts as live when an activity instance exists or the service-owned
                // composition is READY or BUFFERING; a null composition counts as not live.
                val live = NativePlayerActivity.hasLiveInstance ||
                    NativePlayerActivity.serviceComposition?.let { it.rawState in listOf(Player.STATE_READY, Player.STATE_BUFFERING) } ?: false
                if (live) {
                    // Activity (or its service-owned composition) is alive.
                    consecutiveBackoffs = 0
                }
                kotlinx.coroutines.delay(5_000L)
            }
        }
        return START_STICKY
    }

    internal fun restartPlayer() {
        // Rate limit: max 5 restarts per 10 minutes. If exceeded, back off
        // exponentially starting at 1 minute, capped at 5 minutes.
        try {
            val now = System.currentTimeMillis()
            val windowMs = 10 * 60_000L
            // Removes timestamps older than ten minutes from the front; the deque stays in time
            // order because new entries are only appended at the back.
            while (restartTimestamps.isNotEmpty() && now - restartTimestamps.first() > windowMs) {
                restartTimestamps.removeFirst()
            }
            restartTimestamps.addLast(now)
            totalAttempts += 1

            val backoffAfter = 5
            // The current attempt is counted before this check, so the sixth attempt within ten
            // minutes backs off. The delay is 30 s times 2^n, with n capped at 6 and the result
            // capped at 300 s: n=1 gives 60 s, n=2 gives 120 s, n=3 gives 240 s, and n=4 or more
            // gives 300 s.
            if (restartTimestamps.size > backoffAfter) {
                consecutiveBackoffs += 1
                val backoff = (30_000L * (1L shl consecutiveBackoffs.coerceAtMost(6))).coerceAtMost(300_000L)
                Log.w("WatchdogService", "Restart budget exceeded (${restartTimestamps.size} in ${windowMs / 1000}s); backing off ${backoff / 1000}s")
                runCatching {
                    DeviceLogger.log(
                        LogLevel.WARN,
                        "android.watchdog.backoff",
                        "Watchdog backing off after restart budget exceeded",
                        mapOf("restartsInWindow" to restartTimestamps.size, "totalAttempts" to totalAttempts, "backoffMs" to backoff),
                    )
                }
                // The throttled attempt itself is dropped, not retried; this delay only clears the
                // window and counter so a later attempt is allowed.
                scope.launch {
                    kotlinx.coroutines.delay(backoff)
                    restartTimestamps.clear()
                    consecutiveBackoffs = 0
                }
                return
            }

            // False only means the PendingIntent was cancelled; other exceptions from sending
            // reach the catch below.
            val requestAccepted = requestPlayerRestart()
            if (!requestAccepted) {
                Log.w("WatchdogService", "PlayerActivity restart request was not accepted")
                return
            }
            Log.i("WatchdogService", "PlayerActivity restart initiated")
            runCatching {
                DeviceLogger.log(
                    LogLevel.WARN,
                    "android.watchdog.restart",
                    "PlayerActivity restart initiated",
                    mapOf("attempt" to totalAttempts),
                )
            }
        } catch (e: Exception) {
            Log.e("WatchdogService", "Failed to restart PlayerActivity", e)
        }
    }

    private fun requestPlayerRestart(): Boolean {
        val intent = Intent(this, NativePlayerActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Marks this launch as a watchdog restart for NativePlayerActivity.
            putExtra("watchdog_restart", true)
        }

        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Request code 1002 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each restart.
        val pendingIntent = PendingIntent.getActivity(this, 1002, intent, flags)

        return try {
            // From API 34, the ActivityOptions with MODE_BACKGROUND_ACTIVITY_START_ALLOWED opt the
            // sender in to a background activity start; older versions send without options.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val options = ActivityOptions.makeBasic().apply {
                    pendingIntentBackgroundActivityStartMode =
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                }
                pendingIntent.send(this, 0, null, null, null, null, options.toBundle())
            } else {
                pendingIntent.send()
            }
            true
        } catch (e: PendingIntent.CanceledException) {
            Log.e("WatchdogService", "PendingIntent restart failed", e)
            false
        }
    }

    override fun onDestroy() {
        restartJob?.cancel()
        scope.cancel()
        // Unregistering throws if registration in onCreate failed, so any error here is ignored.
        try { unregisterReceiver(screenWakeReceiver) } catch (_: Throwable) {}
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null
        super.onDestroy()
    }

    companion object {
        /** When true, a screen wake does not bring the player forward. */
        @Volatile @JvmField var paused: Boolean = false

        @Volatile @JvmField var lastHeartbeatMs: Long = 0L

        @Volatile @JvmField var lastProgressMs: Long = 0L

        @Volatile @JvmField var startedAtMs: Long = 0L

        /**
         * Forwards to the instance method, so outside callers share the same rate-limit and
         * backoff state.
         */
        fun restartPlayer(service: WatchdogService) = service.restartPlayer()
    }
}
