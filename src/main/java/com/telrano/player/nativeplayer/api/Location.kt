package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

/**
 * GPS / location block.
 */
data class Location(
    @SerializedName("gps_lat")
    val gpsLat: Double? = null,

    @SerializedName("gps_lng")
    val gpsLng: Double? = null,

    @SerializedName("gps_accuracy_m")
    val gpsAccuracyM: Double? = null,

    @SerializedName("gps_timestamp")
    val gpsTimestamp: String? = null
)
