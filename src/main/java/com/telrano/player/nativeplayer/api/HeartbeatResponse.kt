package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

/**
 * Response to a heartbeat.
 */
data class HeartbeatResponse(
    @SerializedName("ack")
    val ack: Boolean,

    @SerializedName("server_ts")
    val serverTs: String? = null,

    @SerializedName("update_available")
    val updateAvailable: Boolean = false,

    @SerializedName("token_refreshed")
    val tokenRefreshed: Boolean = false,

    @SerializedName("new_token")
    val newToken: String? = null,

    @SerializedName("alerts")
    val alerts: List<String> = emptyList()
)
