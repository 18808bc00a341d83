package app.playlist

import com.telrano.player.nativeplayer.api.PlaylistItem
import kotlinx.coroutines.delay

/**
 * Waits at least 1500 ms, then advances the engine only if [item] is still the current item.
 */
class ItemHintRunnable(
    val delayMillis: Long,
    val engine: PlaylistEngine,
    val item: PlaylistItem,
) {
    suspend fun run() {
        delay(delayMillis.coerceAtLeast(1500L))
        val current = engine.currentItem()
        // Compared by libraryItemId. If playback has moved on meanwhile, nothing advances.
        if (current?.libraryItemId == item.libraryItemId) {
            engine.advance()
        }
    }
}
