/*
 * Models a pairing reply: a required code and expiry string, plus an optional QR token and polling
 * URL.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class PairingResponse(
    @SerializedName("pairing_code") val pairingCode: String,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("qr_jwt") val qrJwt: String? = null,
    @SerializedName("poll_url") val pollUrl: String? = null,
)
