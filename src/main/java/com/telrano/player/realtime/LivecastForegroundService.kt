/*
 * Keeps the process in the foreground during a livecast session by posting an ongoing,
 * low-priority notification each time the service is started. On Android O and later, the
 * notification channel is built only when findChannel reports none, so repeated starts do not
 * rebuild it. The notification then goes to ForegroundServiceHelper.start on Android Q and later,
 * or straight to startForeground below Q.
 */
package com.telrano.player.realtime

import compat.buildChannel
import compat.configureChannel
import compat.findChannel
import compat.prepareChannelSettings

import foreground.ForegroundServiceHelper

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * Foreground service that keeps the process in the foreground while a
 * livecast session is sharing the screen.
 */
class LivecastForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from API 26, and the three compat helpers are called in
        // this order before the channel is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (manager.findChannel() == null) {
                prepareChannelSettings()
                val channel = buildChannel()
                configureChannel(channel)
                manager.createNotificationChannel(channel)
            }
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Pixelplay Live Cast")
            .setContentText("Sharing this screen with the dashboard.")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceHelper.start(this, notification)
        } else {
            startForeground(ForegroundServiceHelper.NOTIFICATION_ID, notification)
        }
        Log.i("LivecastFgSvc", "Foreground service started (mediaProjection)")
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until something starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.i("LivecastFgSvc", "Foreground service stopped")
        super.onDestroy()
    }

    companion object {
        internal const val CHANNEL_ID = "livecast_capture"
        const val NO_FLAGS = 0
    }
}
