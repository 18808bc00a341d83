package app.core

import android.content.Context
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.EmojiCompat

/**
 * Fetches the emoji font [request] names from its font provider, for TaskRunner kind 0 (emoji2
 * keeps its own FontRequestEmojiCompatConfig loader package-private).
 */
class FontRequestLoader(val context: Context, private val request: FontRequest) {
    val lock = Any()
    var callback: EmojiCompat.MetadataRepoLoaderCallback? = null

    /** The provider's first font; a failed fetch or an empty result throws. */
    fun fetchFont(): FontsContractCompat.FontInfo {
        val result = FontsContractCompat.fetchFonts(context, null, request)
        if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw RuntimeException("fetchFonts failed (${result.statusCode})")
        }
        return result.fonts?.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    /** Drops the callback, so a finished load is reported once. */
    fun cleanUp() {
        synchronized(lock) { callback = null }
    }
}
