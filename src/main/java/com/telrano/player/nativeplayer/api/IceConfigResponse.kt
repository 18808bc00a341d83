package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

/**
 * Response DTO for the ICE configuration.
 */
data class IceConfigResponse(
    @SerializedName("iceServers")
    val iceServers: List<IceServerDto> = emptyList(),
    
    @SerializedName("iceTransportPolicy")
    val iceTransportPolicy: String? = null
)
