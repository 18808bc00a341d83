package app.cache

import app.media.MediaDownloader
import com.telrano.player.nativeplayer.api.PlaylistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Prefetches one item via a background dispatcher, returning the result keyed
 * by library item id.
 */
internal suspend fun prefetchItemAsync(
    item: PlaylistItem,
    prefetcher: MediaDownloader,
): Pair<String, File?> {
    val id = item.libraryItemId
    // Pairs the id with the result, which is null on failure, so callers can match files back to
    // items.
    val file = withContext(Dispatchers.IO) {
        prefetchItem(item, prefetcher)
    }
    return id to file
}
