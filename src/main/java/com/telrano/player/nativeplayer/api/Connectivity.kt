/*
 * Every field has a default, which gives a no-arg constructor, so Gson leaves online true and
 * queue depth 0 for missing keys.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class Connectivity(
    @SerializedName("online") val online: Boolean = true,
    @SerializedName("last_sync_at") val lastSyncAt: String? = null,
    @SerializedName("pop_queue_depth") val popQueueDepth: Int = 0,
    @SerializedName("pop_last_upload") val popLastUpload: String? = null,
)
