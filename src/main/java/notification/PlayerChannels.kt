/*
 * Defines the player's notification channel group and two channels. build* only constructs a
 * channel object and configure* sets its description and badge; neither step registers anything
 * with the system.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager

/**
 * The app's notification channels: playback (the watchdog's ongoing "player running" notification
 * posts to it) and alerts.
 */
object PlayerChannels {
    /**
     * The system keys channels by these IDs, so changing an ID makes a new channel rather than
     * renaming the old one.
     */
    const val GROUP_ID = "telrano_player"
    const val PLAYBACK_CHANNEL_ID = "telrano_watchdog"
    const val ALERTS_CHANNEL_ID = "telrano_alerts"

    fun createChannelGroup(): NotificationChannelGroup = NotificationChannelGroup(GROUP_ID, "Player")

    /**
     * Low importance shows the status notification without sound.
     */
    fun buildPlaybackChannel(): NotificationChannel =
        NotificationChannel(PLAYBACK_CHANNEL_ID, "Player status", NotificationManager.IMPORTANCE_LOW)

    fun configurePlaybackChannel(channel: NotificationChannel) {
        channel.description = "Shown while the player runs"
        channel.setShowBadge(false)
    }

    /**
     * Default importance lets alerts make sound.
     */
    fun buildAlertsChannel(): NotificationChannel =
        NotificationChannel(ALERTS_CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_DEFAULT)

    fun configureAlertsChannel(channel: NotificationChannel) {
        channel.description = "Player alerts"
    }
}
