package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

/**
 * Individual ICE server configuration
 */
data class IceServerDto(
    @SerializedName("urls")
    val urls: Any,
    
    @SerializedName("username")
    val username: String? = null,
    
    @SerializedName("credential")
    val credential: String? = null
)
