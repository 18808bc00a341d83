/*
 * CPU and RAM percentages, free and total storage in gigabytes, uptime in seconds and a
 * temperature in Celsius. All default to zero except temperature, which defaults to null.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.annotations.SerializedName

data class DeviceHealth(
    @SerializedName("cpu_pct") val cpuPct: Int = 0,
    @SerializedName("ram_pct") val ramPct: Int = 0,
    @SerializedName("storage_free_gb") val storageFreeGb: Double = 0.0,
    @SerializedName("storage_total_gb") val storageTotalGb: Double = 0.0,
    @SerializedName("uptime_seconds") val uptimeSeconds: Long = 0,
    @SerializedName("temperature_c") val temperatureC: Double? = null,
)
