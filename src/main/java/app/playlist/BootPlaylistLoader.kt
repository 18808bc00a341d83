/*
 * Decides what the screen shows at boot and then authenticates. An unpaired device gets a pairing
 * status and a player restart. A device with a non-empty cached playlist starts playing it before
 * any network call, while one without such a cache shows a connecting status. Authentication is
 * told whether cached items are playing, and if it reports failure the playlist is emptied and the
 * player restarted.
 */
package app.playlist

import android.util.Log
import app.cache.PlaylistMetadataCache
import com.telrano.player.nativeplayer.NativePlayerActivity
import com.telrano.player.nativeplayer.api.PlaylistResponse

/**
 * Boot-time playlist load. Plays the cached playlist right away when one
 * exists, then authenticates with the server; shows
 * "Connecting to server…" only when there is no cache. Without stored
 * credentials it waits for pairing.
 */
internal class BootPlaylistLoader(private val activity: NativePlayerActivity) {
    suspend fun run() {
        val store = activity.credentialsStore
        val creds = store.loadCredentials()
        if (creds == null) {
            activity.runOnUiThread(StatusUpdater("Waiting for pairing…", activity))
            activity.restartPlayer()
            return
        }
        val cache = activity.playlistCache
        val screenUuid = creds.screenUuid
        // Any read or parse error is logged and treated as no cache, so a corrupt metadata file
        // falls back to the connecting path instead of aborting boot.
        val loaded: PlaylistResponse? = try {
            val file = cache.metadataFile(screenUuid)
            if (file.exists()) {
                val parsed = PlaylistMetadataCache.GSON.fromJson(
                    file.readText(Charsets.UTF_8),
                    PlaylistResponse::class.java,
                )
                Log.d(
                    "PlaylistMetadataCache",
                    "loaded cached playlist hash=${parsed?.hash} items=${parsed?.items?.size} screen=$screenUuid",
                )
                parsed
            } else {
                null
            }
        } catch (e: Throwable) {
            Log.w("PlaylistMetadataCache", "load failed for $screenUuid: ${e.message}")
            null
        }
        // A cached playlist with zero items counts as absent, so authenticate then receives
        // hasCache = false.
        val cached = loaded?.takeIf { it.items.isNotEmpty() }
        if (cached != null) {
            Log.i("NativePlayer", "boot: offline-first — playing ${cached.items.size} cached items")
            activity.engine.setPlaylist(cached.items)
            activity.runOnUiThread(OverlayUpdater(activity, 5))
        } else {
            activity.runOnUiThread(StatusUpdater("Connecting to server…", activity))
        }
        val ok = activity.authenticate(creds, hasCache = cached != null)
        if (!ok) {
            // Failure also clears cached items already playing, so playback stops rather than
            // continuing offline.
            activity.engine.setPlaylist(emptyList())
            activity.restartPlayer()
        }
    }
}
