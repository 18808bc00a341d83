/*
 * Authentication result: valid is required, while reason, screen mode and ScreenConfig are
 * nullable and read as null when the JSON leaves them out.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("valid") val valid: Boolean,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("screen_mode") val screenMode: String? = null,
    @SerializedName("config") val config: ScreenConfig? = null,
)
