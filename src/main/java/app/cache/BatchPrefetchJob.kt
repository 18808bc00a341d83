/*
 * Filters a playlist to video and image items that carry both a CDN URL and a SHA-256, runs one
 * IO-dispatched async prefetch per item, waits for all of them, and keeps only the ids whose
 * prefetch produced a file.
 */
package app.cache

import app.media.MediaDownloader
import com.telrano.player.nativeplayer.api.PlaylistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.io.File

/**
 * Prefetches all eligible items concurrently and returns a map of library item
 * id -> cached file.
 */
internal suspend fun prefetchBatch(
    items: List<PlaylistItem>,
    prefetcher: MediaDownloader,
): Map<String, File> = coroutineScope {
    val eligible = items.filter {
        (it.type == "video" || it.type == "image") &&
        !it.cdnUrl.isBlank() &&
        !it.sha256.isBlank()
    }
    // Items sharing a library id collapse in toMap, and the later item's file wins.
    eligible.map { item ->
        async(Dispatchers.IO) {
            prefetchItemAsync(item, prefetcher)
        }
    }.awaitAll()
        .mapNotNull { (id, file) -> if (file != null) id to file else null }
        .toMap()
}
