/*
 * Models a pairing status reply where only paired is required; the screen UUID, auth token, tenant
 * and screen mode may be absent and stay null.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class PairingStatus(
    @SerializedName("paired") val paired: Boolean,
    @SerializedName("screen_uuid") val screenUuid: String? = null,
    @SerializedName("auth_token") val authToken: String? = null,
    @SerializedName("tenant_id") val tenantId: String? = null,
    @SerializedName("screen_mode") val screenMode: String? = null,
)
