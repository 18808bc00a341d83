/*
 * Describes one playlist entry: item id, type, CDN URL, SHA-256 digest and duration in seconds.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

/**
 * When built in Kotlin, display options default to no transition, fill mode, a black background
 * and sound not muted.
 */
data class PlaylistItem(
    @SerializedName("library_item_id") val libraryItemId: String,
    @SerializedName("type") val type: String,
    @SerializedName("cdn_url") val cdnUrl: String,
    @SerializedName("sha256") val sha256: String,
    @SerializedName("duration_s") val durationS: Double,
    @SerializedName("transition") val transition: String = "none",
    @SerializedName("fit_mode") val fitMode: String = "fill",
    @SerializedName("bg_color") val bgColor: String = "#000000",
    @SerializedName("mute") val mute: Boolean = false,
)
