package compat

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import com.telrano.player.realtime.LivecastForegroundService
import notification.PlayerChannels

/** The livecast channel, or null before it is created. */
fun NotificationManager.findChannel(): NotificationChannel? = getNotificationChannel(LivecastForegroundService.CHANNEL_ID)

/** The app's channel group, prepared before a channel is built as PlayerChannels' are. */
fun prepareChannelSettings(): NotificationChannelGroup = PlayerChannels.createChannelGroup()

fun buildChannel(): NotificationChannel =
    NotificationChannel(LivecastForegroundService.CHANNEL_ID, "Live cast", NotificationManager.IMPORTANCE_LOW)

fun configureChannel(channel: NotificationChannel) {
    channel.description = "Shown while this screen is shared with the dashboard"
    channel.setShowBadge(false)
}
