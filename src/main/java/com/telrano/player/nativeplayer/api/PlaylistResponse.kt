/*
 * Pairs a playlist hash with its ordered list of PlaylistItem entries.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class PlaylistResponse(
    @SerializedName("hash") val hash: String,
    @SerializedName("items") val items: List<PlaylistItem>,
)
