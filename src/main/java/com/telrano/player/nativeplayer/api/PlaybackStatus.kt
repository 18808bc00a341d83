/*
 * Models a playback report: status is required, while the current item, slot type and local
 * manifest and playlist hashes may be null.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class PlaybackStatus(
    @SerializedName("status") val status: String,
    @SerializedName("current_item") val currentItem: String? = null,
    @SerializedName("current_slot_type") val currentSlotType: String? = null,
    @SerializedName("local_manifest_hash") val localManifestHash: String? = null,
    @SerializedName("local_playlist_hash") val localPlaylistHash: String? = null,
)
