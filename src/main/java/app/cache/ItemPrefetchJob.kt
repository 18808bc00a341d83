/*
 * Returns a cached or freshly downloaded file for one item, or null when the item has no SHA-256
 * or the download fails. The cache is checked before and again after taking a semaphore permit, so
 * an item fetched by another coroutine during the wait is not downloaded twice. The permit is
 * released in finally on every path.
 */
package app.cache

import android.util.Log
import app.media.MediaDownloader
import com.telrano.player.nativeplayer.api.ApiClient
import com.telrano.player.nativeplayer.api.PlaylistItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Prefetches a single item's media bytes, bounding concurrency via the
 * downloader's semaphore and reporting success/failure without throwing.
 */
internal suspend fun prefetchItem(item: PlaylistItem, prefetcher: MediaDownloader): File? {
        val sha256 = item.sha256.takeIf { !it.isBlank() } ?: return null

        // Check cache first
        prefetcher.cache.getCachedFile(sha256)?.let { return it }

        // Bound concurrency
        prefetcher.semaphore.acquire()
        try {
            // Double-check after acquiring permit
            prefetcher.cache.getCachedFile(sha256)?.let { return it }

            // Any Throwable, including the SecurityException thrown on a digest mismatch, is
            // logged and turned into null.
            return try {
                val resolvedUrl = ApiClient.absoluteUrl(item.cdnUrl)
                val bytes = prefetcher.downloadBytes(resolvedUrl)
                val fileName = prefetcher.fileNameFor(item, resolvedUrl)
                withContext(Dispatchers.IO) {
                    prefetcher.cache.writeCacheFile(sha256, fileName, bytes)
                }
            } catch (e: Throwable) {
                Log.w("MediaPrefetcher", "prefetch failed for ${item.libraryItemId}: ${e.message}")
                null
            }
        } finally {
            prefetcher.semaphore.release()
        }
    }
