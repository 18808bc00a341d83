/*
 * Assembles a JSON device profile from build fields, the default display's physical mode and a
 * scan of MediaCodecList decoders, then derives a coarse resolution tier from it. buildDeviceInfo
 * guards each probe separately, logging failures through ApiUrls.logWarning and still returning
 * whatever fields were gathered. resolutionLabel reruns the full probe on every call and reads its
 * own JSON back rather than querying the codec APIs directly.
 */
package app.playlist

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.WindowManager
import app.network.ApiUrls
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Probes the device's display + hardware video decoder capabilities via the
 * Android `MediaCodecList` + `Display.Mode` APIs and produces a structured
 * device info blob.
 */
object CapabilityProbe {

    /**
     * Maps decoder MIME types to the short codec names written into each row; reported types are
     * lowercased before lookup, and a type with no key here produces no row.
     */
    val CODEC_NAMES: Map<String, String> = mapOf(
        MediaFormat.MIMETYPE_VIDEO_AVC to "h264",
        MediaFormat.MIMETYPE_VIDEO_HEVC to "hevc",
        MediaFormat.MIMETYPE_VIDEO_AV1 to "av1",
        MediaFormat.MIMETYPE_VIDEO_VP9 to "vp9",
        MediaFormat.MIMETYPE_VIDEO_VP8 to "vp8"
    )

    fun buildDeviceInfo(context: Context, appVersion: String): JsonObject {
        val info = JsonObject()
        info.addProperty("model", Build.MODEL)
        info.addProperty("manufacturer", Build.MANUFACTURER)
        info.addProperty("androidSdk", Build.VERSION.SDK_INT)
        info.addProperty("appVersion", appVersion)

        // Display probe via Display.Mode (API 23+).
        try {
            // A failed cast or a null mode leaves displayWidth, displayHeight and displayFps
            // absent, so readers must treat them as optional.
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val display = wm?.defaultDisplay
            val mode = display?.mode
            if (mode != null) {
                info.addProperty("displayWidth", mode.physicalWidth)
                info.addProperty("displayHeight", mode.physicalHeight)
                // The refresh rate is truncated, so 59.94 becomes 59.
                info.addProperty("displayFps", mode.refreshRate.toInt())
            }
        } catch (t: Throwable) {
            ApiUrls.logWarning("display probe failed: ", t.message, "CapabilityProbe")
        }

        // Decoder probe — every decoder that supports decoding one of the
        // five CODEC_NAMES gets a row.
        val decoders = JsonArray()
        // If listing throws midway, rows already added stay and the array is still attached to the
        // result.
        runCatching {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            for (codecInfo in list.codecInfos) {
                if (codecInfo.isEncoder) continue
                for (mime in codecInfo.supportedTypes) {
                    val lower = mime.lowercase()
                    val shortName = CODEC_NAMES[lower] ?: continue
                    // A failure reading one type's capabilities skips only that type, and types
                    // without video capabilities are skipped next.
                    val caps = runCatching { codecInfo.getCapabilitiesForType(mime) }.getOrNull() ?: continue
                    val videoCaps = caps.videoCapabilities ?: continue
                    val maxW = videoCaps.supportedWidths.upper
                    val maxH = videoCaps.supportedHeights.upper
                    // Frame rate is queried at the largest supported width and height; a throw
                    // yields 0, which keeps maxFps out of the row.
                    val maxFps = runCatching {
                        videoCaps.getSupportedFrameRatesFor(maxW, maxH).upper.toInt()
                    }.getOrDefault(0)
                    val profiles = caps.profileLevels ?: emptyArray()
                    val profileArr = JsonArray()
                    // Each pair is written as its two integer constants joined by @, so profile 1
                    // and level 2 give "1@2".
                    for (pl in profiles) profileArr.add("${pl.profile}@${pl.level}")
                    // 10-bit / HDR signal: COLOR_FormatYUVP010 = 54
                    val hdr = caps.colorFormats?.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUVP010) == true
                    val entry = JsonObject()
                    entry.addProperty("codec", shortName)
                    entry.addProperty("decoder", codecInfo.name)
                    entry.addProperty("maxWidth", maxW)
                    entry.addProperty("maxHeight", maxH)
                    if (maxFps > 0) entry.addProperty("maxFps", maxFps)
                    entry.add("profiles", profileArr)
                    entry.addProperty("hdr", hdr)
                    decoders.add(entry)
                }
            }
        }.onFailure {
            ApiUrls.logWarning("MediaCodecList probe failed: ", it.message, "CapabilityProbe")
        }
        info.add("decoders", decoders)
        return info
    }

    /** Human-readable resolution tier.
     *  Logic: leads with display, but caps at the highest H.264 decoder size. */
    fun resolutionLabel(context: Context): String {
        // Runs the whole probe again with an empty app version; absent or JSON-null display fields
        // become 0.
        val info = buildDeviceInfo(context, "")
        val dw = info.get("displayWidth")?.let { if (it.isJsonNull) null else it.asInt } ?: 0
        val dh = info.get("displayHeight")?.let { if (it.isJsonNull) null else it.asInt } ?: 0
        val displayLongEdge = maxOf(dw, dh)

        // Find highest H.264 decoder cap
        var decoderLongEdge = 0
        // A malformed decoder entry throws out of the scan, keeping the largest H.264 edge found
        // before it.
        runCatching {
            val decoders = info.get("decoders")?.takeIf { it.isJsonArray }?.asJsonArray
            decoders?.forEach { dec ->
                val obj = dec.asJsonObject
                val codec = obj.get("codec")?.asString
                if (codec == "h264") {
                    val w = obj.get("maxWidth")?.asInt ?: 0
                    val h = obj.get("maxHeight")?.asInt ?: 0
                    val edge = maxOf(w, h)
                    if (edge > decoderLongEdge) decoderLongEdge = edge
                }
            }
        }

        // Use the lower of display and decoder (what can actually be decoded + displayed)
        val longEdge = when {
            // Taking the smaller edge means a 3840x2160 display with a 1920x1088 H.264 decoder
            // yields 1920 and the label FHD.
            displayLongEdge > 0 && decoderLongEdge > 0 -> minOf(displayLongEdge, decoderLongEdge)
            displayLongEdge > 0 -> displayLongEdge
            else -> decoderLongEdge  // no display info, use decoder
        }

        // Tiers are checked from largest down on the long edge alone; 0 from both sources yields
        // "?".
        return when {
            longEdge >= 7680 -> "8K"
            longEdge >= 3840 -> "4K"
            longEdge >= 2560 -> "2K"
            longEdge >= 1920 -> "FHD"
            longEdge >= 1280 -> "HD"
            longEdge > 0 -> "SD"
            else -> "?"
        }
    }
}
