package app.playlist

import android.view.View
import android.widget.ImageView
import app.logging.DeviceLogger
import app.logging.LogLevel

/** Records in the device log that the engine's current item started showing ([kind] 1: first video frame). */
class RecordPlayAnalyticsTask(private val engine: PlaylistEngine, private val kind: Int) : Runnable {
    override fun run() {
        val item = engine.currentItem() ?: return
        DeviceLogger.log(
            LogLevel.INFO, "android.playback.play", "item started",
            mapOf("itemId" to item.libraryItemId, "type" to item.type, "firstFrame" to (kind == 1)),
        )
    }
}

/** Fades [outgoing] out, then removes it from layout with its alpha restored for its next use. */
class CrossfadeRunnable(private val outgoing: ImageView, private val engine: PlaylistEngine) : Runnable {
    override fun run() {
        outgoing.animate().alpha(0f).setDuration(500).withEndAction {
            outgoing.visibility = View.GONE
            outgoing.alpha = 1f
        }.start()
    }
}

/** A single ICE URL as the one-element list the ICE server builder takes. */
fun String.wrapUrl(): List<String> = listOf(this)
