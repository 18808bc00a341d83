/*
 * Carries a screen UUID, a device fingerprint and an auth token, which Gson serializes under
 * snake_case keys such as screen_uuid.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName("screen_uuid") val screenUuid: String,
    @SerializedName("device_fingerprint") val deviceFingerprint: String,
    @SerializedName("auth_token") val authToken: String,
)
