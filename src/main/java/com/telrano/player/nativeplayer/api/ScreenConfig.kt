/*
 * Holds optional screen timezone, resolution and orientation strings, each null when not supplied.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class ScreenConfig(
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("resolution") val resolution: String? = null,
    @SerializedName("orientation") val orientation: String? = null,
)
