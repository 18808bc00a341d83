package app.media

import app.cache.ContentCache
import app.cache.prefetchBatch
import app.cache.prefetchItem
import com.telrano.player.nativeplayer.api.PlaylistItem
import kotlinx.coroutines.sync.Semaphore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads playlist media into [cache]: at most three downloads run at once.
 */
class MediaDownloader(val cache: ContentCache) {
    val semaphore = Semaphore(3)

    /** Fetches every eligible item; returns library item id -> cached file. */
    suspend fun prefetchBatch(items: List<PlaylistItem>): Map<String, File> = prefetchBatch(items, this)

    /** The cached file of [item], downloading and verifying it first when needed; null on failure. */
    suspend fun fetch(item: PlaylistItem): File? = prefetchItem(item, this)

    fun downloadBytes(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode} for $url")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /** The URL's last path segment (the cache file's name after its sha256), else the item id. */
    fun fileNameFor(item: PlaylistItem, url: String): String =
        url.substringBefore('?').substringAfterLast('/').filter { it.isLetterOrDigit() || it in "._-" }
            .ifEmpty { item.libraryItemId.filter { it.isLetterOrDigit() } }
}
