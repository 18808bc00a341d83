/*
 * Holds a device fingerprint and platform name, which Gson maps to snake_case JSON keys.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class PairingRequest(
    @SerializedName("device_fingerprint") val deviceFingerprint: String,
    @SerializedName("platform") val platform: String,
)
