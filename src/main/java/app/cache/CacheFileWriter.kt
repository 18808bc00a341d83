package app.cache

import java.io.File
import java.security.MessageDigest

/**
 * Writes bytes to a cache file, verifies the SHA-256 digest, and registers
 * the entry in the cache index. Throws SecurityException on digest mismatch.
 */
internal fun ContentCache.writeCacheFile(sha256: String, fileName: String, bytes: ByteArray): File {
    val name = "$sha256.$fileName"
    val dir = cacheDir
    val file = File(dir, name)
    // Rejects names whose canonical path leaves cacheDir, e.g. a fileName containing "../" or a
    // path separator.
    if (file.canonicalFile.parentFile != dir.canonicalFile) {
        throw SecurityException("Invalid cache file name: $name")
    }
    file.writeBytes(bytes)

    // The comparison is case-sensitive, so sha256 must be lowercase hex to match.
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("", transform = HexByteFormatter.HEX_FORMATTER)
    // The bytes are already on disk at this point, so a mismatched file is deleted before
    // throwing.
    if (digest != sha256) {
        file.delete()
        throw SecurityException("SHA-256 mismatch: expected $sha256, got $digest")
    }

    // Locks on the cache so that saveIndex writes a map that already contains this entry.
    synchronized(this) {
        entries[sha256] = CacheEntry(
            sha256 = sha256,
            fileName = name,
            sizeBytes = bytes.size.toLong(),
            cachedAt = System.currentTimeMillis(),
            lastUsed = System.currentTimeMillis(),
        )
        saveIndex()
    }
    return file
}
