package app.playlist

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * ExoPlayer listener for the playlist engine.
 *
 * - [onPlaybackStateChanged]: when a video reaches [Player.STATE_ENDED] the
 *   engine advances to the next item.
 * - [onPlayerError]: the error is logged and the engine skips past the
 *   failed item.
 */
class PlaybackListener(private val engine: PlaylistEngine) : Player.Listener {

    /**
     * Only STATE_ENDED matters here; buffering, ready and idle transitions leave the engine
     * untouched.
     */
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            engine.advance()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.w(TAG, "ExoPlayer error: ${error.errorCodeName} ${error.message}")
        // Skipping rather than stopping keeps one broken item from halting the playlist.
        engine.skipFailedItem(reason = "video error: ${error.errorCodeName}")
    }

    override fun onRenderedFirstFrame() {
        // The first frame is on screen: hand off to the engine on its handler.
        engine.handler.post(RecordPlayAnalyticsTask(engine, 1))
        // Runs on every first rendered frame, so failed ids reset whenever a video starts showing.
        engine.failedIds.clear()
    }

    companion object {
        private const val TAG = "PlaylistEngine"
    }
}
