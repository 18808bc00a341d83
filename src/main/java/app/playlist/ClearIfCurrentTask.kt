package app.playlist

import com.telrano.player.nativeplayer.api.PlaylistItem
import kotlinx.coroutines.delay

/**
 * After [delayMs], advances past [item] — but only if it's still the current
 * playlist item.
 */
internal suspend fun PlaylistEngine.clearIfCurrent(delayMs: Long, item: PlaylistItem) {
    delay(delayMs)
    // Compares ids, so a stale timer does nothing once playback moved on.
    if (currentItem()?.libraryItemId == item.libraryItemId) {
        advance()
    }
}
