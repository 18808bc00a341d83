package app.playlist

import com.telrano.player.nativeplayer.NativePlayerActivity

/**
 * Runs [NativePlayerActivity.syncPlaylist] for the stored credentials, if any.
 */
internal class PairingCheck(private val activity: NativePlayerActivity) {
    suspend fun run() {
        val store = activity.credentialsStore
        // With no stored credentials the sync is skipped without any log.
        val creds = store.loadCredentials() ?: return
        NativePlayerActivity.syncPlaylist(activity, creds)
    }
}
