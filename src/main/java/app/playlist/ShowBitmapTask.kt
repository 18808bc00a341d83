package app.playlist

import android.view.View
import android.widget.ImageView
import com.telrano.player.nativeplayer.api.PlaylistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows [item] in [incoming], fades [outgoing] out, then schedules the advance past [item].
 */
internal suspend fun PlaylistEngine.showBitmap(
    item: PlaylistItem,
    incoming: ImageView,
    outgoing: ImageView,
) {
    // Decode off the main thread.
    val bitmap = withContext(Dispatchers.IO) { fetchBitmapFromFile(item) }

    // If playback moved on while we were decoding, this image is stale —
    // recycle the bitmap and let the new current item's flow proceed.
    if (currentItem() !== item) {
        bitmap?.recycle()
        return
    }

    // Checked after the staleness test, so a failed decode of an older item never skips the new
    // current one.
    if (bitmap == null) {
        skipFailedItem("image decode failed")
        return
    }

    incoming.setImageBitmap(bitmap)
    incoming.visibility = View.VISIBLE

    // Crossfade away from the outgoing view on the main handler.
    handler.post(CrossfadeRunnable(outgoing, this))

    // Schedule the advance past this item.
    scheduleImageAdvance(item)
}
