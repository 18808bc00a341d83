package app.cache

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.telrano.player.nativeplayer.api.PlaylistResponse
import java.io.File

/**
 * Persists the playlist response as JSON per screen.
 */
class PlaylistMetadataCache(private val context: Context) {

    companion object {
        internal val GSON = Gson()
    }

    /**
     * There is one file per screen UUID in filesDir, and each save overwrites it.
     */
    internal fun metadataFile(screenUuid: String): File =
        File(context.filesDir, "playlist_meta_${screenUuid}.json")

    /** Serialise the response to disk.  All I/O runs on the calling thread. */
    fun save(screenUuid: String, response: PlaylistResponse) {
        // Any failure is only logged, so callers get no signal that the write did not happen.
        try {
            val file = metadataFile(screenUuid)
            val json = GSON.toJson(response)
            file.writeText(json)
            Log.d("PlaylistMetadataCache", "saved playlist hash=${response.hash} items=${response.items.size} screen=$screenUuid")
        } catch (t: Throwable) {
            Log.w("PlaylistMetadataCache", "save failed for $screenUuid: ${t.message}")
        }
    }

}
