package app.playlist

import android.view.View
import kotlinx.coroutines.delay

/**
 * After 30 s, forgets the failed items, hides the status overlay and starts
 * playing the current item again.
 */
internal suspend fun PlaylistEngine.clearAfterDelay() {
    // Cancelling during this wait skips every step below.
    delay(30_000)
    failedIds.clear()

    statusOverlay.visibility = View.GONE
    playCurrent()
}
