/*
 * Fetches ICE servers and turns each entry into a WebRTC IceServer. store.servers is replaced only
 * when at least one entry yields URLs. A thrown request error, a non-successful response or a null
 * body leaves the store untouched.
 */
package app.playlist

import android.util.Log
import app.hub.model.IceServerStore
import app.network.ApiUrls
import com.telrano.player.nativeplayer.api.ApiClient
import org.webrtc.PeerConnection

/**
 * Fetches the ICE server list from the backend and applies it to [store].
 */
internal class IceConfigFetcher(private val store: IceServerStore) {
    suspend fun run() {
        val response = try {
            ApiClient.instance.iceConfig()
        } catch (e: Throwable) {
            ApiUrls.logWarning("iceConfig fetch failed: ", e.message, "NativePlayer")
            return
        }
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // An entry's urls may be a single string, passed through wrapUrl, or a list.
            // Non-string list elements are dropped, and entries left with no URLs are skipped.
            val servers = body.iceServers.mapNotNull { ice ->
                val urls = when (val u = ice.urls) {
                    is String -> u.wrapUrl()
                    is List<*> -> u.filterIsInstance<String>()
                    else -> emptyList()
                }
                if (urls.isEmpty()) return@mapNotNull null
                PeerConnection.IceServer.builder(urls).apply {
                    if (!ice.username.isNullOrEmpty()) setUsername(ice.username)
                    if (!ice.credential.isNullOrEmpty()) setPassword(ice.credential)
                }.createIceServer()
            }
            if (servers.isNotEmpty()) store.servers = servers
            // The count is the raw entry count, including skipped entries, and it is logged even
            // when the store was not replaced.
            Log.i("NativePlayer", "applied ${body.iceServers.size} ICE server(s) from /api/v1/streaming/ice-config")
        }
    }
}
