package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

/**
 * Heartbeat payload sent by the player.
 * led_controller_data: null when there is no LED controller data.
 */
data class HeartbeatRequest(
    @SerializedName("screen_uuid")
    val screenUuid: String,

    @SerializedName("device_fingerprint")
    val deviceFingerprint: String,

    @SerializedName("timestamp_utc")
    val timestampUtc: String,

    @SerializedName("player_version")
    val playerVersion: String,

    @SerializedName("platform")
    val platform: String,

    @SerializedName("device_health")
    val deviceHealth: DeviceHealth,

    @SerializedName("playback")
    val playback: PlaybackStatus,

    @SerializedName("connectivity")
    val connectivity: Connectivity,

    @SerializedName("location")
    val location: Location = Location(),

    /** Pass null to omit/send null. */
    @SerializedName("led_controller_data")
    val ledControllerData: Any? = null,

    /** Local IP address of the device. */
    @SerializedName("local_ip")
    val localIp: String? = null,

    @SerializedName("livecast_permission")
    val livecastPermission: String = "unknown"
)
