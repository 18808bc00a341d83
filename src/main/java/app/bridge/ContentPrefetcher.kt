package app.bridge

import android.util.Log
import app.cache.writeCacheFile
import app.cache.ContentCache
import app.logging.DeviceLogger
import app.logging.LogLevel
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downloads a single media asset into the native content cache unless the
// cache already holds it. Non-2xx responses are skipped; any failure is only
// logged as a warning; cancellation is passed on to the caller.
internal suspend fun prefetchContent(cache: ContentCache, sha256: String, url: String, mimeType: String) {
    var conn: HttpURLConnection? = null
    try {
        // A cache hit returns before any network request.
        if (cache.hasEntry(sha256)) return
        conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 30_000
        conn.readTimeout = 120_000
        conn.requestMethod = "GET"
        // Connecting and reading run on the caller's dispatcher; only the cache write moves to
        // Dispatchers.IO.
        val code = conn.responseCode
        if (code in 200..299) {
            // The whole body is held in memory; sizeKb truncates, so 1500 bytes logs as 1.
            val bytes = conn.inputStream.use { it.readBytes() }
            withContext(Dispatchers.IO) {
                cache.writeCacheFile(sha256, mimeType.substringAfterLast('/'), bytes)
            }
            DeviceLogger.log(LogLevel.INFO, "android.content.prefetch", "native cache warm",
                mapOf("sha256" to sha256.take(12), "sizeKb" to bytes.size / 1024))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Throwable is caught, so errors too end only in this warning, which shows 8 hash
        // characters.
        Log.w("BridgeInterface", "native prefetch failed for ${sha256.take(8)}: ${e.message}")
    } finally {
        conn?.disconnect()
    }
}
