/*
 * Describes one cached file as recorded in the on-disk cache index.
 */
package app.cache

data class CacheEntry(
    val sha256: String,
    val fileName: String,
    val sizeBytes: Long,
    val cachedAt: Long,
    val lastUsed: Long,
)
