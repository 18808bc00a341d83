package app.playlist

import android.graphics.Bitmap
import com.telrano.player.nativeplayer.api.PlaylistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes [item] off the main thread into [PlaylistEngine.preloadedBitmap] and
 * remembers which library item it belongs to.
 */
internal suspend fun PlaylistEngine.cacheBitmap(item: PlaylistItem) {
    // A failed decode returns here, leaving the previous preload and its id in place.
    val bitmap: Bitmap = withContext(Dispatchers.IO) { fetchBitmapFromFile(item) } ?: return
    preloadedBitmap?.recycle()   // old preload is no longer reachable; reclaim bitmap memory
    preloadedBitmap = bitmap
    // Set together with the bitmap so both describe the same item.
    preloadedItemId = item.libraryItemId
}
