/*
 * Four optional hash strings, for playlist, config, canvas and schedule, each null when the JSON
 * omits it.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class HashesResponse(
    @SerializedName("playlist_hash") val playlistHash: String? = null,
    @SerializedName("config_hash") val configHash: String? = null,
    @SerializedName("canvas_hash") val canvasHash: String? = null,
    @SerializedName("schedule_hash") val scheduleHash: String? = null,
)
