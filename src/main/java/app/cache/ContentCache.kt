/*
 * Keeps an in-memory map from SHA-256 digest to cache entry for files under the app's
 * content_cache directory. The map is loaded once from index.json at construction, and saveIndex
 * rewrites that file in full. getCachedFile drops an entry from the map when its file is gone, but
 * that removal reaches the saved index only on a later save.
 */
package app.cache

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class ContentCache(private val context: Context) {

    internal val entries = ConcurrentHashMap<String, CacheEntry>()
    /**
     * This is recomputed on each access, and mkdirs makes sure the directory exists before any
     * read or write.
     */
    internal val cacheDir: File
        get() = File(context.filesDir, "content_cache").apply { mkdirs() }
    internal val indexFile: File get() = File(cacheDir, "index.json")

    init {
        try {
            if (indexFile.exists()) {
                // A missing field or malformed JSON throws out of the loop, so entries read before
                // the failure stay loaded.
                val json = JSONObject(indexFile.readText(Charsets.UTF_8))
                val arr = json.optJSONArray("entries")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        CacheEntry(
                            sha256 = obj.getString("sha256"),
                            fileName = obj.getString("fileName"),
                            sizeBytes = obj.getLong("sizeBytes"),
                            cachedAt = obj.getLong("cachedAt"),
                            lastUsed = obj.getLong("lastUsed"),
                        ).let { entries[it.sha256] = it }
                    }
                }
            }
        } catch (e: Exception) {
            // An unreadable index leaves the cache empty
        }
    }

    fun getCachedFile(sha256: String): File? {
        val entry = entries[sha256] ?: return null
        val file = File(cacheDir, entry.fileName)
        if (!file.exists()) { entries.remove(sha256); return null }
        return file
    }

    /**
     * Unlike getCachedFile, this leaves a stale entry in the map when its file is missing.
     */
    fun hasEntry(sha256: String): Boolean = entries[sha256]?.let { File(cacheDir, it.fileName).exists() } == true

    /**
     * Persists the cache index.
     */
    internal fun saveIndex() {
        // It locks on this, the same lock writeCacheFile holds while adding an entry, so the whole
        // map is written out without interleaving.
        synchronized(this) {
            val arr = JSONArray()
            for (e in entries.values) {
                JSONObject().apply {
                    put("sha256", e.sha256); put("fileName", e.fileName)
                    put("sizeBytes", e.sizeBytes); put("cachedAt", e.cachedAt)
                    put("lastUsed", e.lastUsed)
                }.also { arr.put(it) }
            }
            indexFile.writeText(JSONObject().put("entries", arr).toString())
        }
    }
}
